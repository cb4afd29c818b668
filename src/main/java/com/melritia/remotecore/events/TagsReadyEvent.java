package com.melritia.remotecore.events;

/**
 * List of tags were retrieved
 * 
 */
public class TagsReadyEvent {
}
