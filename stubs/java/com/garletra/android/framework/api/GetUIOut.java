// Stand-in for the UAF client SDK's authenticator UI description (com.garletra.android.framework.api).
package com.garletra.android.framework.api;

import java.util.ArrayList;
import java.util.List;

public class GetUIOut {
    /** Base64 image, optionally a data URL ("data:image/png;base64,..."). */
    public String Icon;
    public String Title;
    public String Text;
    public List<Button> Button = new ArrayList<>();

    public static class Button {
        public String Name;
        /** Passed to IAuthenticatorUIAdapter.Execute when the button is pressed. */
        public String Action;
        /** When set, the screen asks for confirmation with this text first. */
        public String ConfirmText;
        public boolean Enabled = true;
    }
}
