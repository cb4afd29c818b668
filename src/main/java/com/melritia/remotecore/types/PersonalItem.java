/*
 * Personal entry with no fields beyond PlayerItem's.
 */
package com.melritia.remotecore.types;

public class PersonalItem extends PlayerItem {

}
