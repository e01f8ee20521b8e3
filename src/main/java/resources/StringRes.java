/*
 * Holds string identifiers as static int fields copied from R.string at class initialization, for
 * use by code that loads texts through this class instead of through R.
 */
package resources;

/**
 * The class is abstract and has only static fields, so callers never make instances of it.
 */
public abstract class StringRes {


    /**
     * The fields are not final. Each one is read from R.string when StringRes is first used,
     * callers read it at run time, and any code can change it.
     */
    public static int pin_too_many_mismatch = R.string.pin_too_many_mismatch;
    public static int retry = R.string.retry;
    public static int passkey_not_found_hint = R.string.passkey_not_found_hint;
    public static int record_lock_screen_password_title = R.string.record_lock_screen_password_title;
    public static int verify_password = R.string.verify_password;
    public static int account_list = R.string.account_list;
    /**
     * pin_hint1 and pin_hint2 are separate identifiers, so code that shows both has to read each
     * one.
     */
    public static int pin_hint1 = R.string.pin_hint1;
    public static int passkey_view_devices_title = R.string.passkey_view_devices_title;
    /**
     * The names are used exactly as they appear in R.string, because each initializer needs an
     * entry of the same name.
     */
    public static int muti_exception = R.string.muti_exception;
    public static int nfc_verify = R.string.nfc_verify;
    public static int passkey_not_found_title = R.string.passkey_not_found_title;
    public static int my_app_name = R.string.my_app_name;
    public static int passkey_qr_create = R.string.passkey_qr_create;
    public static int passkey_subtitle_login = R.string.passkey_subtitle_login;
    /**
     * The intro texts are numbered by section, with parts 2_1 and 2_2 under section 2. Each number
     * is its own identifier.
     */
    public static int passkey_intro_content_2_1 = R.string.passkey_intro_content_2_1;
    public static int passkey_not_support = R.string.passkey_not_support;
    public static int save_to_another_device = R.string.save_to_another_device;
    public static int pin_connect_fail_title = R.string.pin_connect_fail_title;
    public static int nfc_hint = R.string.nfc_hint;
    public static int ble_verify = R.string.ble_verify;
    public static int fast_pay_subtitle = R.string.fast_pay_subtitle;
    public static int check_connect = R.string.check_connect;
    public static int record_finger = R.string.record_finger;
    public static int passkey_face_verify = R.string.passkey_face_verify;
    public static int passkey_title_login = R.string.passkey_title_login;
    /**
     * open_codebook_cloudsync, its hint and hint_1 are three separate entries.
     */
    public static int open_codebook_cloudsync_hint_1 = R.string.open_codebook_cloudsync_hint_1;
    public static int usb_hint = R.string.usb_hint;
    public static int passkey_intro_title_2 = R.string.passkey_intro_title_2;
    public static int verify = R.string.verify;
    public static int close = R.string.close;
    /**
     * passkey_title_select and passkey_title_select_1 are distinct identifiers, so the suffix
     * decides which text is loaded.
     */
    public static int passkey_title_select = R.string.passkey_title_select;
    public static int no_connect = R.string.no_connect;
    public static int ble_pair_start = R.string.ble_pair_start;
    public static int usb_verify = R.string.usb_verify;
    public static int sign_in_with_another_device = R.string.sign_in_with_another_device;
    public static int biometric_verify = R.string.biometric_verify;
    public static int devices_hint = R.string.devices_hint;
    public static int passkey_verify_success = R.string.passkey_verify_success;
    public static int passkey_view_devices_subtitle = R.string.passkey_view_devices_subtitle;
    public static int passkey_hint_create = R.string.passkey_hint_create;
    public static int ble_connect_fail_title = R.string.ble_connect_fail_title;
    /**
     * Like other numbered pairs here, the suffixed entry is not derived from its base. Each one
     * reads its own R.string field.
     */
    public static int passkey_title_select_1 = R.string.passkey_title_select_1;
    public static int open_codebook_cloudsync = R.string.open_codebook_cloudsync;
    public static int passkey_view_devices = R.string.passkey_view_devices;
    public static int complete = R.string.complete;
    public static int safety_verify = R.string.safety_verify;
    public static int ignore = R.string.ignore;
    public static int create_success = R.string.create_success;
    public static int ble_list = R.string.ble_list;
    /**
     * This cancel is a string identifier. IdRes.cancel is a view id that has the same field name.
     */
    public static int cancel = R.string.cancel;
    public static int passkey_intro_title_3 = R.string.passkey_intro_title_3;
    public static int connect_fail = R.string.connect_fail;
    public static int open_success = R.string.open_success;
    public static int passkey_intro_qr = R.string.passkey_intro_qr;
    public static int password_payment = R.string.password_payment;
    public static int passkey_face_retry = R.string.passkey_face_retry;
    public static int ble_request_ble_title = R.string.ble_request_ble_title;
    public static int record_face_title = R.string.record_face_title;
    public static int touch_fingerprint_sensor = R.string.touch_fingerprint_sensor;
    public static int qr_verify = R.string.qr_verify;
    public static int fast_pay_name = R.string.fast_pay_name;
    public static int summary_tos_for_suw = R.string.summary_tos_for_suw;
    public static int go_on = R.string.go_on;
    public static int fast_pay_title = R.string.fast_pay_title;
    public static int create_success_content = R.string.create_success_content;
    public static int passkey_biometric_disabled = R.string.passkey_biometric_disabled;
    public static int ble_permission_location_1 = R.string.ble_permission_location_1;
    /**
     * connecting_2 is a string. IdRes.connecting is a view id in a different class.
     */
    public static int connecting_2 = R.string.connecting_2;
    public static int go_to_manage = R.string.go_to_manage;
    public static int open_codebook_cloudsync_hint = R.string.open_codebook_cloudsync_hint;
    public static int confirm = R.string.confirm;
    public static int passkey_biometric_retry = R.string.passkey_biometric_retry;
    public static int go_to_open = R.string.go_to_open;
    public static int title_tos_for_suw = R.string.title_tos_for_suw;
    public static int passkey_biometric_verify = R.string.passkey_biometric_verify;
    public static int record_biometric_title = R.string.record_biometric_title;
    public static int passkey_login_account = R.string.passkey_login_account;
    public static int passkey_intro_title_1 = R.string.passkey_intro_title_1;
    public static int not_open = R.string.not_open;
    public static int account_exception = R.string.account_exception;
    public static int no_create_option = R.string.no_create_option;
    public static int ble_cached_choose_other = R.string.ble_cached_choose_other;
    public static int passkey_face_disable = R.string.passkey_face_disable;
    /**
     * The permission texts have a base form and a _1 form for both location and connect, which
     * makes four separate identifiers.
     */
    public static int ble_permission_connect_1 = R.string.ble_permission_connect_1;
    public static int create_shied_content = R.string.create_shied_content;
    public static int record_face = R.string.record_face;
    public static int pin_hint2 = R.string.pin_hint2;
    public static int passkey_title_create = R.string.passkey_title_create;
    public static int ble_cached_hint = R.string.ble_cached_hint;
    public static int ble_permission_location = R.string.ble_permission_location;
    public static int setting = R.string.setting;
    public static int ok = R.string.ok;
    /**
     * Verify success and failure are separate entries, so code that reports an outcome has to pick
     * the right one.
     */
    public static int passkey_verify_fail = R.string.passkey_verify_fail;
    public static int passkey_finger_disable = R.string.passkey_finger_disable;
    public static int open_shied_content = R.string.open_shied_content;
    public static int ble_permission_connect = R.string.ble_permission_connect;
    public static int connected = R.string.connected;
    public static int open_success_content = R.string.open_success_content;
    public static int passkey_intro_content_3 = R.string.passkey_intro_content_3;
    public static int passkey_finger_verify = R.string.passkey_finger_verify;
    public static int connect_hint = R.string.connect_hint;
    public static int more_options = R.string.more_options;
    public static int passkey_intro_content_2_2 = R.string.passkey_intro_content_2_2;
    public static int passkey_intro_content_1 = R.string.passkey_intro_content_1;
    public static int record_finger_title = R.string.record_finger_title;
    /**
     * Each record_* text has a matching *_title entry, and the two are loaded independently.
     */
    public static int record_lock_screen_password = R.string.record_lock_screen_password;

}
