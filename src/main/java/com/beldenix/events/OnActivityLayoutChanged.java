/*
 * Data-less event; listeners react to its type alone.
 */
package com.beldenix.events;

public class OnActivityLayoutChanged {

}
