// Stand-in for the account SDK's binder interface to the account app (vendor SDK, not on Maven);
// the tree only holds a field of this type.
package com.platform.usercenter.account.ams.ipc;

public interface IAmsBinder {
}
