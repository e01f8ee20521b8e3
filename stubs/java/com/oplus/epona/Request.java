// Stand-in for Epona's request (com.oplus.epona.Request): the target component and action.
package com.oplus.epona;

public class Request {
    private final String componentName;
    private final String actionName;

    Request(String componentName, String actionName) {
        this.componentName = componentName;
        this.actionName = actionName;
    }

    public static class Builder {
        private String componentName;
        private String actionName;

        public Builder setComponentName(String componentName) {
            this.componentName = componentName;
            return this;
        }

        public Builder setActionName(String actionName) {
            this.actionName = actionName;
            return this;
        }

        public Request build() {
            return new Request(componentName, actionName);
        }
    }
}
