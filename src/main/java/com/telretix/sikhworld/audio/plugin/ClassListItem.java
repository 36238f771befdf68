/*
 * An empty class with no fields, methods or state of its own.
 */
package com.telretix.sikhworld.audio.plugin;

public class ClassListItem {
}
