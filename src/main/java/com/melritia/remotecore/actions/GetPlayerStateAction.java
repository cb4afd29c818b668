/*
 * Carries no fields, so its type alone is the message.
 */
package com.melritia.remotecore.actions;

public class GetPlayerStateAction {

}
