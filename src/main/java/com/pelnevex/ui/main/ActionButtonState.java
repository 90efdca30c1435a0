/*
 * Tracks whether drawer and quote modes are enabled and whether the drawer is open, and turns
 * those flags into animations on one menu icon view. Enabling or disabling a mode animates the
 * icon straight to a target state, while onDrawerSlide scrubs the icon along a transformation
 * picked by the enabled modes. The open flag is right only if onDrawerOpened and onDrawerClose are
 * called as the drawer changes.
 */
package com.pelnevex.ui.main;

import com.pelnevex.ui.widget.material.MaterialMenuDrawable;
import com.pelnevex.ui.widget.material.MaterialMenuView;

public class ActionButtonState {

    public static final MaterialMenuDrawable.IconState stateDefault = MaterialMenuDrawable.IconState.BURGER;
    public static final MaterialMenuDrawable.IconState stateDrawer = MaterialMenuDrawable.IconState.ARROW;
    public static final MaterialMenuDrawable.IconState stateQuote = MaterialMenuDrawable.IconState.X;

    public enum Type {
        DRAWER, QUOTE
    }

    private final MaterialMenuView materialMenu;

    private boolean enabledDrawer;
    private boolean enabledQuote;
    /**
     * Read by enabled(DRAWER) and onDrawerSlide, so both depend on the open and close callbacks.
     */
    private boolean drawerOpened;

    public ActionButtonState(MaterialMenuView icon) {
        this.materialMenu = icon;
    }

    protected void onDrawerOpened(){
        drawerOpened = true;
    }

    protected void onDrawerClose(){
        drawerOpened = false;
    }

    public boolean isEnabled(Type type) {
        boolean enabled;
        switch (type) {
            case DRAWER:
                enabled = enabledDrawer;
                break;
            case QUOTE:
                enabled = enabledQuote;
                break;
            default:
                enabled = false;
                break;
        }
        return enabled;
    }

    public void enabled(Type type){
        switch (type) {
            case DRAWER:
                enabledDrawer = true;
                // When the drawer is closed the flag is set but the icon is left as it is.
                if(drawerOpened){
                    materialMenu.animateState(stateDrawer);
                }
                break;
            case QUOTE:
                enabledQuote = true;
                materialMenu.animateState(stateQuote);
                break;
        }
    }

    public void disabled(Type type){
        switch (type) {
            case DRAWER:
                // Disabling a mode that is already off does nothing, so the animation back to the
                // default icon is not replayed.
                if(enabledDrawer){
                    enabledDrawer = false;
                    materialMenu.animatePressedState(stateDefault);
                }
                break;
            case QUOTE:
                if(enabledQuote){
                    enabledQuote = false;
                    materialMenu.animatePressedState(stateDefault);
                }
                break;
        }
    }

    /**
     * With only the drawer mode on, a slide offset of 0.25 gives 0.25 while the drawer is closed
     * and 1.75 while it is open.
     */
    public void onDrawerSlide(float slideOffset){

        if(enabledDrawer) {
            if (enabledQuote) {
                materialMenu.setTransformationOffset(MaterialMenuDrawable.AnimationState.ARROW_X, drawerOpened ? 1 - slideOffset : 1 + slideOffset);
            } else {
                materialMenu.setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW, drawerOpened ? 2 - slideOffset : slideOffset);
            }
        } else if(enabledQuote){
            // Quote only uses the same 1 ± offset mapping as both modes on, but on the burger-to-X
            // transformation.
            materialMenu.setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_X, drawerOpened ? 1 - slideOffset : 1 + slideOffset);
        }

    }

}
