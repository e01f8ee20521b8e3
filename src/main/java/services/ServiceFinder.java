/*
 * Finds a registry entry by service id and returns what its get gives for the class.
 */
package services;

import registry.ServiceRegistry;

public abstract class ServiceFinder {
    public static Object getService(String serviceId, Class someClass) {
        return ServiceRegistry.getInstance().find(serviceId).get(someClass);
    }
}
