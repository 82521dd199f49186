/*
 * Declares a class with no fields or methods, so an instance carries nothing but its type.
 */
package com.evvevex.cloudstorage.event;

public class CommentEvent {
}
