// Stand-in for the OEM account SDK's agent type (vendor SDK, not on Maven); agents are loaded by name.
package com.heytap.usercenter.accountsdk;

public interface AccountAgentInterface {
}
