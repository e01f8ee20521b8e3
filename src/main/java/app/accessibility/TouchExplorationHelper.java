package app.accessibility;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.List;

/**
 * A subclass of {@link ExploreByTouchHelper} that exposes the virtual views
 * supplied by a {@link VirtualViewDelegate}.
 */
public class TouchExplorationHelper extends ExploreByTouchHelper {
    
    /**
     * Reused by every node population instead of allocating a Rect per call.
     */
    public final Rect tempBounds = new Rect();
    public View hostView;
    public VirtualViewDelegate delegate = null;
    
    public TouchExplorationHelper(View host) {
        super(host);
        hostView = host;
    }
    
    @Override
    public int getVirtualViewAt(float x, float y) {
        final int id;
        // A delegate must be set before hover events arrive, or this throws NullPointerException.
        id = delegate.g(x, y);
        
        // Any negative id from the delegate maps to INVALID_ID, meaning no virtual view is under
        // the point.
        return (id >= 0) ? id : ExploreByTouchHelper.INVALID_ID;
    }
    
    @Override
    public void getVisibleVirtualViews(List<Integer> virtualViewIds) {
        // Ids are taken as contiguous from 0 to d() - 1; a count of zero exposes no virtual views.
        for (int i = 0; i < delegate.d(); i++) {
            virtualViewIds.add(i);
        }
    }
    
    @Override
    public void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        // For an id outside that range tempBounds is left as the previous call filled it.
        getBoundsForVirtualView(virtualViewId, tempBounds);
        node.setContentDescription(delegate.b(virtualViewId));
        node.setBoundsInParent(tempBounds);
        
        // A null result leaves that node field unset.
        if(delegate.e() != null) {
            node.setClassName(delegate.e());
        }
        
        // Every virtual view offers click, matching the only action onPerformActionForVirtualView
        // accepts.
        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        
        // If h() and c() return the same id, both apply to that node.
        if(virtualViewId == delegate.h()) {
            node.setSelected(true);
        }
        if(virtualViewId == delegate.c()) {
            node.setEnabled(false);
        }
    }
    
    @Override
    public void onPopulateEventForVirtualView(int virtualViewId,
            AccessibilityEvent event) {
        event.setContentDescription(delegate.b(virtualViewId));
    }
    
    @Override
    public boolean onPerformActionForVirtualView(int virtualViewId, int action,
        Bundle arguments) {
        switch (action) {
        case AccessibilityNodeInfoCompat.ACTION_CLICK:
            // Always reports the click as handled, whatever the delegate does.
            delegate.f(virtualViewId, AccessibilityNodeInfoCompat.ACTION_CLICK, false);
            return true;
        // Returning false leaves other actions unhandled for this view.
        default:
            return false;
        }
    }
    
    /**
     * Fills the given rect with the bounds of the provided virtual view id,
     * if the id is within the range reported by the delegate.
     *
     * @param virtualViewId The id of the virtual view for which to compute the
     *            bounds.
     * @param bounds the rect that receives the bounds
     */
    public final void getBoundsForVirtualView(int virtualViewId, Rect bounds) {
        // Ids outside 0 to d() - 1, including INVALID_ID, never reach the delegate.
        if(virtualViewId >= 0 && virtualViewId < delegate.d()) {
            delegate.a(virtualViewId, bounds);
        }
    }
    
    /**
     * Sets the delegate that supplies the virtual views.
     * @param delegate The custom helper
     */
    public void setDelegate(VirtualViewDelegate delegate) {
        // Setting null makes later accessibility callbacks throw.
        this.delegate = delegate;
    }
    
    /**
     * Supplies the virtual views and their details to the helper.
     */
    public interface VirtualViewDelegate {
        /**
         * Computes the bounds of the provided virtual view.
         *
         * @param virtualViewId the virtual child's Identifier
         * @param bounds the virtual child's bounds
         */
        void a(int virtualViewId, Rect bounds);
        
        /**
         * @return id of the virtual view whose node is selected
         */
        int h();
        
        /**
         * @return class name given to every virtual view node, or null to leave it unset
         */
        CharSequence e();
        
        /**
         * @return number of virtual views
         */
        int d();
        
        /**
         * Returns the virtual view id at the given coordinates.
         * @param x the x coordinate of view
         * @param y the y coordinate of view
         * @return virtualViewId at this coordinate, or a negative value if there is none
         */
        int g(float x, float y);
        
        /**
         * @return id of the virtual view whose node is disabled
         */
        int c();
        
        /**
         * Returns the content description of a virtual view.
         * @param virtualViewId the sub-view id
         * @return CharSequence description corresponding to this id
         */
        CharSequence b(int virtualViewId);
        
        /**
         * Performs an action on a virtual view.
         * @param virtualViewId the sub-view id
         * @param action the accessibility action
         * @param arguments action arguments
         */
        void f(int virtualViewId, int action, boolean arguments);
    }
}
