/*
 * Immutable event carrying a WorkerService.ConnectionValidity value, set once in the constructor
 * and read through getConnection.
 */
package com.beldenix.events;

import com.beldenix.service.WorkerService;

public class OnConnectionValidityEvent {

    private final WorkerService.ConnectionValidity connection;

    public OnConnectionValidityEvent(WorkerService.ConnectionValidity connection) {
        this.connection = connection;
    }

    public WorkerService.ConnectionValidity getConnection() {
        return connection;
    }

}
