package com.melritia.lib.syncactionbus;

public final class R 
{
}
