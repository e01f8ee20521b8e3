/*
 * Stand-in for the vendor UI library's bottom-sheet behaviour: whether the user may drag the panel
 * and its state (3 expanded, 4 collapsed, 5 hidden; a hidden panel closes its dialog).
 */
package com.garberex.appcompat.panel;

public class COUIBottomSheetBehavior {

    private final COUIBottomSheetDialog dialog;

    private boolean draggable = true;

    private int panelState = 3;

    COUIBottomSheetBehavior(COUIBottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setPanelState(int state) {
        panelState = state;
        if (state == 5) {
            dialog.dismiss();
        }
    }

    public int getPanelState() {
        return panelState;
    }
}
