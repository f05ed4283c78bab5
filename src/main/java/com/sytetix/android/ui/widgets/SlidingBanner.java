package com.sytetix.android.ui.widgets;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.SytetixAnimationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Banner that slides from -height (hidden above) to finalY. Every state transition goes through
 * performStateChange and is reported to the listeners.
 */
public class SlidingBanner extends ConstraintLayout
{
    public enum SlidingBannerState
    {
        HIDDEN,                 // Hidden by -Y
        SHOWING,                // Showing at final Y position
        ANIMATING_SHOWING,      // Moving to the final Y position
        ANIMATING_HIDING,       // Moving to the -Y position
        WAITING_SHOW_DELAY      // Delaying the ANIMATING_SHOWING event
    }

    public interface SlidingBannerEvents
    {
        void onStateChange( SlidingBanner component, SlidingBannerState oldState, SlidingBannerState newState );
    }

    /**
     * Cancelling does not remove a posted runnable; it only turns run() into a no-op. Each show
     * replaces the previous instance, so only the latest one can hide.
     */
    private class AutoHider implements Runnable
    {
        private boolean isCanceled = false;

        @Override
        public void run()
        {
            // If the banner or an ancestor is not visible or attached, the timer does nothing.
            if ( !isCanceled && SlidingBanner.this.isShown() )
            {
                SlidingBanner.this.hide();
            }
        }

        public void cancel()
        {
            this.isCanceled = true;
        }
    }

    // Instance
    private float height;                       // Height of the component (in pixels)
    private int animationTime;                  // Animation time for translation
    private int showTime;                       // How long to show the banner before auto hiding
    private SlidingBannerState state = SlidingBannerState.HIDDEN;   // State of this component
    private boolean autoHide = true;            // Auto hide during the show transition
    private int showDelay = 0;                  // Prior to displaying, we can delay for showDelay (ms)
    private int finalY = 0;                     // What Y value when we are fully shown
    private TextView text;                      // Text view for display text
    private TextView action;                    // Text view for action text
    private Handler mainHandler;                // Handler responsible for delaying auto hiding
    private AutoHider autoHider;                // Auto hiding class
    private List<SlidingBannerEvents> events;   // Events to handle our state changes
    /**
     * A random id per instance, used by equals and hashCode, so two banners are equal only if they
     * are the same instance.
     */
    private String guid = UUID.randomUUID().toString();

    public SlidingBanner( final Context context )
    {
        super( context );
        init( context, null );
    }

    public SlidingBanner( final Context context, final AttributeSet attrs )
    {
        super( context, attrs );
        init( context, attrs );
    }

    public SlidingBanner( final Context context, final AttributeSet attrs, final int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init( context, attrs );
    }

    private void init( final Context context, final AttributeSet attrs )
    {
        // Children must be inflated before findViewById below can find the text views.
        inflate( getContext(), R.layout.sliding_banner, this );

        this.height = context.getResources().getDimension( R.dimen.sliding_banner_height );
        this.animationTime = context.getResources().getInteger( R.integer.banner_animation_time_ms );
        this.showTime = context.getResources().getInteger( R.integer.banner_show_time_ms );

        this.text = ( TextView ) findViewById( R.id.sliding_banner_text );
        this.action = ( TextView ) findViewById( R.id.sliding_banner_action );

        // Start off the top of the screen
        setTranslationY( -this.height );
        // Bound to the main looper, so an auto-hide runs on the UI thread even if the show was
        // triggered elsewhere.
        this.mainHandler = new Handler( context.getMainLooper() );
    }

    public void setText( final String aText )
    {
        this.text.setText( aText );
    }

    public void setActionText( final String aText )
    {
        this.action.setText( aText );
    }

    public void setActionListener( final OnClickListener aListener )
    {
        this.action.setOnClickListener( aListener );
    }

    public void showAction()
    {
        this.action.setVisibility( VISIBLE );
    }

    public void hideAction()
    {
        this.action.setVisibility( View.GONE );
    }

    /**
     * Ensure that the view is a child of the given parent. If needed, move it to the
     * given parent.
     * @param parent the view to attach this banner to; only RelativeLayout parents are supported
     */
    public void addToParent( View parent )
    {
        if ( parent != null )
        {
            // A view that has a parent cannot be added to another, so it is detached from a
            // different parent first.
            if ( getParent() != null && getParent() != parent )
            {
                ( ( ViewGroup ) getParent() ).removeView( this );
            }

            // For any other parent type nothing is added, and the banner stays detached.
            if ( parent instanceof RelativeLayout && getParent() != parent )
            {
                RelativeLayout rayContainerView = ( RelativeLayout ) parent;
                RelativeLayout.LayoutParams rayParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ( int ) this.height );
                rayContainerView.addView( this, rayParams );
            }
        }
    }

    /**
     * Set the state of the component to hidden instantly. This does not run any transition
     * animation.
     */
    public void reset()
    {
        // Stop everything
        animate().cancel();

        // Move off screen
        setTranslationY( -this.height );

        performStateChange( SlidingBannerState.HIDDEN );
    }

    /**
     * Hide this component
     */
    public void hide()
    {
        hide( 0 );
    }

    /**
     * Hide this component after some extra delay
     */
    public void hide( int startDelay )
    {
        // Hiding from HIDDEN or ANIMATING_HIDING does nothing. WAITING_SHOW_DELAY is included so a
        // pending show can be replaced by a hide.
        if ( this.state == SlidingBannerState.WAITING_SHOW_DELAY
                || this.state == SlidingBannerState.SHOWING
                || this.state == SlidingBannerState.ANIMATING_SHOWING )
        {
            animate().translationY( -this.height )
                    .setDuration( this.animationTime )
                    .setStartDelay( startDelay )
                    .setListener( new SytetixAnimationListener()
                    {
                        @Override
                        public void sytetixAnimationStart( Animator animation )
                        {
                            // The state changes only once the delay ends, so during startDelay it
                            // keeps its previous value.
                            performStateChange( SlidingBannerState.ANIMATING_HIDING );
                        }

                        @Override
                        public void sytetixAnimationEnd( Animator animation, boolean isCanceled )
                        {
                            // A cancelled hide reports no HIDDEN, and the state stays where the
                            // superseding animation puts it.
                            if ( !isCanceled )
                            {
                                performStateChange( SlidingBannerState.HIDDEN );
                            }
                        }
                    } )
                    .start();
        }
    }

    /**
     * Set the Y value of the fully shown position.
     *
     * @param value the Y translation when fully shown
     */
    public void setFinalY( int value )
    {
        this.finalY = value;
    }

    /**
     * Show this component with an animation.
     */
    public void show()
    {
        show( false );
    }

    /**
     * Show this component with an animation, handling allowing forcing
     *
     * @param forceShow allow a force show to trigger the show animation
     */
    public void show( boolean forceShow )
    {
        // forceShow restarts the show even from SHOWING or ANIMATING_SHOWING.
        if ( forceShow
                || this.state == SlidingBannerState.HIDDEN
                || this.state == SlidingBannerState.ANIMATING_HIDING
                || this.state == SlidingBannerState.WAITING_SHOW_DELAY )
        {
            clearAutoHide();

            // Change the state earlier if we have a show delay
            if ( showDelay > 0 )
            {
                performStateChange( SlidingBannerState.WAITING_SHOW_DELAY );
            }

            animate().translationY( this.finalY )
                    .setDuration( this.animationTime )
                    .setStartDelay( this.showDelay )
                    .setListener( new SytetixAnimationListener()
                    {
                        @Override
                        public void sytetixAnimationStart( Animator animation )
                        {
                            performStateChange( SlidingBannerState.ANIMATING_SHOWING );
                        }

                        @Override
                        public void sytetixAnimationEnd( Animator animation, boolean isCanceled )
                        {
                            if ( !isCanceled )
                            {
                                performStateChange( SlidingBannerState.SHOWING );
                                if ( autoHide )
                                {
                                    // The previous timer is cancelled so it cannot hide a banner
                                    // that was shown again before it fired.
                                    if ( autoHider != null )
                                    {
                                        autoHider.cancel();
                                    }
                                    autoHider = new AutoHider();
                                    mainHandler.postDelayed( autoHider, showTime );
                                }
                            }
                        }
                    } )
                    .start();
        }
    }

    private void performStateChange( SlidingBannerState newState )
    {
        if ( newState == null )
        {
            throw new NullPointerException( "Invalid state" );
        }

        SlidingBannerState oldState = this.state;
        // The state is updated before notifying, so getState() inside a callback already returns
        // newState.
        this.state = newState;

        if ( this.events != null )
        {
            // Listeners run in registration order. Adding a listener from inside a callback
            // modifies the list during iteration and throws ConcurrentModificationException.
            for ( SlidingBannerEvents event : this.events )
            {
                event.onStateChange( this, oldState, newState );
            }
        }
    }

    /**
     * Height of the content inside the sliding banner
     *
     * @return the banner height in pixels
     */
    public float getBannerHeight()
    {
        return this.height;
    }

    /**
     * Allow the banner to auto hide after a few seconds
     *
     * @param aAutoHide true to auto hide after the show time
     */
    public void setAutoHide( boolean aAutoHide )
    {
        this.autoHide = aAutoHide;
    }

    /**
     * Show the banner some milliseconds after show() is called
     *
     * @param showDelay delay in milliseconds
     */
    public void setShowDelay( int showDelay )
    {
        this.showDelay = showDelay;
    }

    /**
     * Time in milliseconds to show the banner on screen - before auto hiding
     *
     * @param aTimeMS time in milliseconds
     */
    public void setShowTime( int aTimeMS )
    {
        this.showTime = aTimeMS;
    }

    public SlidingBannerState getState()
    {
        return this.state;
    }

    public int getFinalY()
    {
        return this.finalY;
    }

    public void addEventListener( SlidingBannerEvents event )
    {
        // A null listener is ignored, and one already registered (by equals) is not added twice.
        if ( event != null )
        {
            if ( this.events == null )
            {
                this.events = new ArrayList<>();
            }

            if ( ! this.events.contains( event ) )
            {
                this.events.add( event );
            }
        }
    }

    /**
     * This stops only the pending timer. autoHide stays on, so the next completed show schedules a
     * new one.
     */
    public void clearAutoHide()
    {
        if ( autoHider != null ) autoHider.cancel();
    }

    @Override
    public boolean equals( final Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        final SlidingBanner that = ( SlidingBanner ) o;

        return guid.equals( that.guid );

    }

    @Override
    public int hashCode()
    {
        return guid.hashCode();
    }
}
