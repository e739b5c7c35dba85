package com.beldenix.events;

/**
 * Marker event with no payload; its type alone carries the meaning.
 */
public class OnCountriesUpdated {

    public OnCountriesUpdated(){

    }

}
