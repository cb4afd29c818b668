package com.melritia.pool;

public final class R 
{
}
