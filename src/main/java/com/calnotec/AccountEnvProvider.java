/*
 * Supplies device and app details for DeviceInfoProvider. The Uc and Ac package and version
 * queries both resolve to the same account package through AccountPackageHelper. The from-package
 * and extApp values describe this app through AcEnvUtil. The device id and push id come back null,
 * and the instant version comes back empty.
 */
package com.calnotec;

import android.content.Context;

import app.deviceinfo.DeviceInfoProvider;

import com.platform.usercenter.common.util.AcEnvUtil;

public class AccountEnvProvider implements DeviceInfoProvider {

  public final Context context;

  public AccountEnvProvider(Context context) {
    this.context = context;
  }

  @Override
  public String userDeviceID() {
    return null;
  }

  @Override
  public String pushId() {
    return null;
  }

  @Override
  public String getUcPackage() {
    return AccountPackageHelper.getAccountPackageName(context);
  }

  @Override
  public int getUcVersion() {
    return AccountPackageHelper.getAccountPackageVersion(context);
  }

  @Override
  public String getAcPackage() {
    return AccountPackageHelper.getAccountPackageName(context);
  }

  @Override
  public int getAcVersion() {
    return AccountPackageHelper.getAccountPackageVersion(context);
  }

  /**
   * Both from-package methods read the context given at construction and ignore the context and
   * package passed to them.
   */
  @Override
  public String fromPkg(Context context) {
    return AcEnvUtil.getAppPackage(this.context);
  }

  @Override
  public int fromPkgVersion(Context context, String fromPkg) {
    return AcEnvUtil.getAppVersionCode(this.context);
  }

  @Override
  public String instantVerson() {
    return "";
  }

  @Override
  public String extApp() {
    // The version comes first, then the package: version code 812 with package pkg.name gives
    // "/812/pkg.name".
    return "/" + AcEnvUtil.getAppVersionCode(context) + "/" + AcEnvUtil.getAppPackage(context);
  }
}
