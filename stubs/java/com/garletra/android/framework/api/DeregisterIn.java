// Stand-in for the UAF client SDK's deregister request (com.garletra.android.framework.api): no fields, removes all registrations.
package com.garletra.android.framework.api;

public class DeregisterIn {
}
