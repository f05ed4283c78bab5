package com.sytetix.android.ui.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.UiUtil;

/**
 * Provides a slider style button that allows custom handling
 * when sliding the button.
 * @param <T> - Generic type of the data this Slider represents
 */
public class Slider<T> extends FrameLayout implements View.OnTouchListener
{

    /**
     * ActivationListener is the interface used by the Slider to notify implmenting
     * classes that the user activated the slider.
     * @param <T> - Generic type of the data this Slider represents
     */
    public interface ActivationListener<T>
    {
        /**
         * Notifies the implmenter that the user activated the Slider in some way.
         * @param source - Slider that was activated and setup with "source" data.
         */
        void onActivate( final Slider<T> source );
    }

    /*
     * Instance Variables
     */

    /**
     * The drawable resource id of the knob to slide
     */
    private int mKnobImageViewResId;

    /**
     * The color (int) resource of the label when the slider is not active
     * or is in limbo.
     */
    private int mInactiveLabelColorResId;

    /**
     * The color (int) resource of the label when the slider is active (user has
     * acted on the slider)
     */
    private int mActiveLabelColorResId;

    /**
     * The color (int) resource of the background when the slider is not active
     * or in limbo
     */
    private int mInactiveBackgroundColorResId;

    /**
     * The color (int) resource of the background when the slider is active (user has
     * acted on the slider).
     */
    private int mActiveBackgroundColorResId;

    /**
     * The color (int) resource of the background stroke styling
     */
    private int mBackgroundStrokeColorResId;

    /**
     * The WIDTH (NOT color width) of the background stroke styling
     */
    private float mBackgroundStrokeWidth;

    /**
     * The size (in pixels) of the label text
     */
    private float mLabelTextSize;

    /**
     * Flag used to indicate whether or not there should be an alpha value
     * for the label as the knob interescts with it.
     */
    private boolean mEnableBackgroundAlpha;

    /**
     * The view that contains the Slider's label text
     */
    private TextView mLabelTextView;

    /**
     * The starting x axis translation of the label
     */
    private int mLabelTranslationStartX;

    /**
     * The ending/final(at completion) x axis translation of the label
     */
    private int mLabelTranslationStopX;

    /**
     * The x axis translation of the knob when the slide action is complete
     */
    private int mKnobTranslationStopX;

    /**
     * The x axis translation of the knob when the slide action first starts.
     */
    private int mKnobTranslationStartX;

    /**
     * The x axis translation of the knob when the slider is considered activated
     */
    private int mKnobTranslationActivationX;

    /**
     * The knob that users slide across the slider
     */
    private ImageView mKnobImageView;

    /**
     * The previous position of the touch event. this is used to determine
     * direction/location/etc of the slide event.
     */
    private int mPreviousTouchScreenX;

    /**
     * The actual background view of the slider
     */
    private GradientDrawable mBackground;

    /**
     * flag used to determine whether or not the Slider's background should change color
     * in the process of moving to the "activated" state
     */
    private boolean mDoesBackgroundColorChange;

    /**
     * flag used to determine whether or not the label should change color as the knob
     * translates across the slider
     */
    private boolean mDoesLabelChangeColor;

    /**
     * Listener that is notified when the user "activates" (slides the knob far enough)
     * of the slider.
     */
    private ActivationListener<T> mActivationListener;

    /**
     * Data object that the view represents in a subclass of this view. (Slider is generically)
     * designed to be reusable across things like a list view.
     */
    private T mData;

    /**
     * The running reset animation of the knob, if any
     */
    private ObjectAnimator mKnobResetAnimation;

    /**
     * The running reset animation of the label, if any
     */
    private ObjectAnimator mLabelResetAnimation;

    /**
     * Number of miliseconds the resetting of the Slider's knob and label x axis translations will take
     */
    private static final int ANIMATION_DURATION = 200;

    /**
     * Constant that denotes that a given int is invlaid, 0 is a gamey choice because
     * it is possible someone to choose a 0 index for various resources.
     */
    private static final int INVALID_VALUE = -1;

    /**
     * Constructor
     * @param context - Context
     */
    public Slider( final Context context )
    {
        this( context, null, 0 );
    }

    /**
     * Constructor
     * @param context - Context
     * @param attributes - Attributes for the Slider defined above
     */
    public Slider( final Context context, final AttributeSet attributes )
    {
        this( context, attributes, 0 );
    }

    /**
     * Constructor
     * @param context - Context
     * @param attributes - Attributes for the Slider defined above
     * @param defaultStyle - Default style for the Slider
     */
    public Slider( final Context context, final AttributeSet attributes, final int defaultStyle )
    {
        super( context, attributes, defaultStyle );

        // Attributes must be parsed before initialize(), which reads the stroke, text size and
        // knob resource fields set here.
        parseAttibutes( attributes );
        initialize();
    }

    /**
     * Sets the activation listener that's notified when the knob is slid far enough to be completely slid
     * @param activationListener - The listener to notify on slider knob completely slid action
     */
    public void setActivationListener( final ActivationListener<T> activationListener )
    {
        mActivationListener = activationListener;
    }

    /**
     * Sets the label text for the Slider
     * @param label - Label text to set for the slider.
     */
    public void setLabel( final String label )
    {
        mLabelTextView.setText( label );
    }

    /**
     * Sets the data object represented by the Slider design element
     * @param data - The data object represented by this design element
     */
    public void setData( final T data )
    {
        mData = data;
    }

    /**
     * Gets the data object represented by the Slider
     * @return The data object represented by the Slider
     */
    public T getData()
    {
        return mData;
    }

    /**
     * Parse the attributes of the view to ensure they are valid
     * and set the proper values for the instance variables
     * @param attributes - Attributes of the view (from XML)
     * @throws IllegalArgumentException - if attributes are null
     */
    private void parseAttibutes( final AttributeSet attributes ) throws IllegalArgumentException
    {
        // The Slider has no usable defaults, so a view without XML attributes is rejected
        // outright.
        if ( attributes == null )
        {
            throw new IllegalArgumentException( "Slider attributes cannot be null." );
        }

        final TypedArray styledAttributes =
                getContext().obtainStyledAttributes( attributes, R.styleable.Slider );

        // getIndex yields only attributes actually set in the XML. An omitted attribute leaves its
        // field at the Java default of 0, so required ones are checked again after the loop.
        for ( int i = 0; i < styledAttributes.getIndexCount(); ++i )
        {
            final int index = styledAttributes.getIndex( i );
            if ( index == R.styleable.Slider_knobImageResId )
            {
                mKnobImageViewResId = getResourceIdAttributeValue(
                        styledAttributes,
                        index, "Slider_knobImageResId", true, INVALID_VALUE );
            }
            else if ( index == R.styleable.Slider_normalLabelColor )
            {
                mInactiveLabelColorResId = getResourceIdAttributeValue( styledAttributes,
                        index, "Slider_normalLabelColor", true, INVALID_VALUE );
            }
            else if ( index == R.styleable.Slider_activatedLabelColor )
            {
                mActiveLabelColorResId = getResourceIdAttributeValue( styledAttributes,
                        index, "Slider_activatedLabelColor", true, INVALID_VALUE );
            }
            else if ( index == R.styleable.Slider_normalBackgroundColor )
            {
                mInactiveBackgroundColorResId = getResourceIdAttributeValue( styledAttributes, index,
                        "Slider_normalBackgroundColor", true, INVALID_VALUE );
            }
            else if ( index == R.styleable.Slider_activatedBackgroundColor )
            {
                mActiveBackgroundColorResId = getResourceIdAttributeValue( styledAttributes, index,
                        "Slider_activatedBackgroundColor", true, INVALID_VALUE );
            }
            else if ( index == R.styleable.Slider_backgroundStrokeWidth )
            {
                mBackgroundStrokeWidth = getDimensionAttibuteValue( styledAttributes,
                        index, "Slider_backgroundStrokeWidth", true, INVALID_VALUE );
            }
            else if ( index == R.styleable.Slider_backgroundStrokeColor )
            {
                mBackgroundStrokeColorResId = getResourceIdAttributeValue( styledAttributes, index,
                        "Slider_backgroundStrokeColor", true, INVALID_VALUE );
            }
            else if ( index == R.styleable.Slider_labelTextSize )
            {
                mLabelTextSize = getDimensionAttibuteValue( styledAttributes, index,
                        "Slider_labelTextSize", true, INVALID_VALUE );
            }
            else if ( index == R.styleable.Slider_enableBackgroundAlpha )
            {
                mEnableBackgroundAlpha =
                        getBooleanAttributeValue( styledAttributes, index,
                                "Slider_enableBackgroundAlpha", false, false );
            }
        }
        styledAttributes.recycle();
        if ( mKnobImageViewResId == 0 )
        {
            missingAttributeValue( "Slider_knobImageResId" );
        }
        if ( mInactiveLabelColorResId == 0 )
        {
            missingAttributeValue( "Slider_normalLabelColor" );
        }
        if ( mActiveLabelColorResId == 0 )
        {
            missingAttributeValue( "Slider_activatedLabelColor" );
        }
        if ( mInactiveBackgroundColorResId == 0 )
        {
            missingAttributeValue( "Slider_normalBackgroundColor" );
        }
        if ( mActiveBackgroundColorResId == 0 )
        {
            missingAttributeValue( "Slider_activatedBackgroundColor" );
        }
        if ( mBackgroundStrokeWidth > 0 && mBackgroundStrokeColorResId == 0 )
        {
            missingAttributeValue( "Slider_backgroundStrokeColor" );
        }
    }

    /**
     * Throws a helpful exception if some slider parameter is missing during intialization
     * @param attribute - XML attribute tag that was missing from the view declaration in XML
     * @throws IllegalArgumentException - Exception thrown to indicate problem with the
     * view (namely its attributes in XML)
     */
    private void missingAttributeValue( final String attribute ) throws IllegalArgumentException
    {
        throw new IllegalArgumentException(
                "Slider attribute '" + attribute + "' is required." );
    }

    /**
     * Gets the boolean value of an attribute. Convenience function for other "getXAttributeValue" functions
     * @param styledAttributes - Attributs to parse
     * @param index - Index where the attributes is located
     * @param attributeDescriptor - Human readable descriptor of the attribute tag (for error handling)
     * @param isRequired - true if attribute is required
     * @param defaultValue - the default value if the attribute does not specify a boolean
     * @throws IllegalArgumentException - Exception thrown to indicate problem with the
     * view (namely its attributes in XML)
     */
    private boolean getBooleanAttributeValue( final TypedArray styledAttributes,
                                              final int index,
                                              final String attributeDescriptor,
                                              final boolean isRequired,
                                              final boolean defaultValue ) throws IllegalArgumentException
    {
        final boolean value = styledAttributes.getBoolean( index, defaultValue );
        // A value equal to the default counts as missing. With a default of false, an explicit
        // false is also reported when the value is required.
        if ( isRequired && value == defaultValue )
        {
            missingAttributeValue( attributeDescriptor );
        }
        return value;
    }

    /**
     * Gets the floating point value (DP/SP) of an attribute. Convenience function for other "getXAttributeValue" functions
     * @param styledAttributes - Attributs to parse
     * @param index - Index where the attributes is located
     * @param attributeDescriptor - Human readable descriptor of the attribute tag (for error handling)
     * @param isRequired - true if attribute is required
     * @param defaultValue - the default value if the attribute does not specify a dimension
     * @throws IllegalArgumentException - Exception thrown to indicate problem with the
     * view (namely its attributes in XML)
     */
    private float getDimensionAttibuteValue( final TypedArray styledAttributes,
                                             final int index,
                                             final String attributeDescriptor,
                                             final boolean isRequired,
                                             final float defaultValue ) throws IllegalArgumentException
    {
        final float value = styledAttributes.getDimension( index, defaultValue );
        // A dimension that resolves to exactly -1 px cannot be told apart from an absent one and
        // is reported as missing.
        if ( isRequired && value == defaultValue )
        {
            missingAttributeValue( attributeDescriptor );
        }
        return value;
    }

    /**
     * Gets the resource id value an attribute. Convenience function for other "getXAttributeValue" functions
     * @param styledAttributes - Attributs to parse
     * @param index - Index where the attributes is located
     * @param attributeDescriptor - Human readable descriptor of the attribute tag (for error handling)
     * @param isRequired - true if attribute is required
     * @param defaultValue - the default value if the attribute does not specify a resource
     * @throws IllegalArgumentException - Exception thrown to indicate problem with the
     * view (namely its attributes in XML)
     */
    private int getResourceIdAttributeValue( final TypedArray styledAttributes,
                                             final int index,
                                             final String attributeDescriptor,
                                             final boolean isRequired,
                                             final int defaultValue ) throws IllegalArgumentException
    {
        final int value = styledAttributes.getResourceId( index, defaultValue );
        // getResourceId returns the default when the value is not a resource reference. A literal
        // color such as a hex value is therefore reported as missing; colors must be given as
        // references.
        if ( isRequired && value == defaultValue )
        {
            missingAttributeValue( attributeDescriptor );
        }
        return value;
    }

    /**
     * Initializes the Slider to some default values. Namely,
     * base drawable (background) and related components such as stroke
     * width,color, padding, etc.
     */
    private void initialize()
    {
        mBackground = new GradientDrawable();
        mBackground.setShape( GradientDrawable.RECTANGLE );

        // The stroke color is resolved only for a positive width. With no stroke width, the stroke
        // color resource is never read.
        if ( mBackgroundStrokeWidth > 0 )
        {
            final int color = getResources().getColor( mBackgroundStrokeColorResId );
            // The width is truncated to whole pixels, e.g. 2.75 px gives a 2 px stroke.
            mBackground.setStroke( ( int )mBackgroundStrokeWidth, color );
        }

        setBackground( mBackground );
        mLabelTextView = new TextView( getContext() );
        mLabelTextView.setClickable( true );
        mLabelTextView.setSingleLine( true );
        mLabelTextView.setIncludeFontPadding( false );
        // Pixel units are used because getDimension already converted the XML value to pixels.
        mLabelTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, mLabelTextSize );
        final LayoutParams labelParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        mLabelTextView.setLayoutParams( labelParams );
        mKnobImageView = new ImageView( getContext() );
        mKnobImageView.setClickable( true );
        mKnobImageView.setOnTouchListener( this );
        final Drawable knob = getResources().getDrawable( mKnobImageViewResId );
        mKnobImageView.setBackground( knob );
        final LayoutParams knobParams = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        knobParams.gravity = Gravity.CENTER_VERTICAL;
        mKnobImageView.setLayoutParams( knobParams );
        // Before layout the knob's getHeight() is 0, so this height is just the top plus bottom
        // padding.
        final int height = mKnobImageView.getHeight() + getPaddingTop() + getPaddingBottom();
        final LayoutParams params = new LayoutParams( LayoutParams.MATCH_PARENT, height );
        setLayoutParams( params );
        // The label is added before the knob, so the FrameLayout draws the knob on top of the
        // label as it slides over it.
        addView( mLabelTextView, labelParams );
        addView( mKnobImageView, knobParams );
        // if the active and inactive colors differ, the color
        // changes while sliding (background and text independently).
        mDoesBackgroundColorChange =
                mActiveBackgroundColorResId != mInactiveBackgroundColorResId;
        mDoesLabelChangeColor =
                mActiveLabelColorResId != mInactiveLabelColorResId;
    }

    /**
     * Updates the cornerRadius of the slider background (so it has rounded edges) based on the height
     * which can change based on the text entered. TODO: make this like the default angle you get
     * for rectangles on the same devices
     */
    private void updateBackgroundHeight()
    {
        // A radius of half the height gives fully rounded ends, e.g. 48 px high gives a radius of
        // 24.
        final float height = getHeight();
        // divide by two to make the left and right side get curved
        // without having do something like a for loop over the height pixels
        // and change the gradient values or a 9-patch image
        mBackground.setCornerRadius( height / 2 );
    }

    /**
     * Recalculate the translation values of the knob and the slider after
     * layout metrics have been calculated
     */
    private void recalculate()
    {
        final int labelWidth = mLabelTextView.getWidth();
        // Space left after padding, both stroke edges, knob and label. Example: width 400, padding
        // 10+10, stroke 2, knob 60, label 100 gives 400-20-4-60-100 = 216, so center = 108.
        final float leftOverSpace = getWidth() - getPaddingLeft() - getPaddingRight() -
                ( mBackgroundStrokeWidth * 2 ) - mKnobImageView.getWidth() - labelWidth;
        // If the label does not fit, center is 0. The label then starts flush against the right
        // inner edge and stops flush against the left one.
        final float center = leftOverSpace > 0 ? leftOverSpace / 2 : 0;

        // With the numbers above, the label is translated (from its place after the left padding)
        // from 400-20-2-100-108 = 170 to 2+108 = 110. It moves left as the knob moves right.
        mLabelTranslationStartX = ( int )( getWidth() - getPaddingLeft() - getPaddingRight() -
                mBackgroundStrokeWidth - labelWidth - center );
        mLabelTranslationStopX = ( int )( mBackgroundStrokeWidth + center );
        mLabelTextView.setTranslationX( mLabelTranslationStartX );
        mKnobTranslationStartX = 0;
        // With the numbers above, the knob stops at 400-60-20 = 320.
        mKnobTranslationStopX = getWidth() - mKnobImageView.getWidth() - getPaddingLeft() - getPaddingRight();
        mKnobImageView.setTranslationX( mKnobTranslationStartX );
        // Activation is at 80% of the travel, truncated, e.g. 320 * 0.8 = 256.
        mKnobTranslationActivationX = ( int )( mKnobTranslationStopX * 0.8 );
    }

    /**
     * Sets up an activation area to handle cases where multiple Sliders
     * are part of the same design element (such as a list item) as the sliders have to
     * handle their own sets of touch events in each cell
     * @param activationArea - View containing this slider that will take some of the touch
     * responsibilities.
     */
    public void setActivationArea( final ActivationArea activationArea )
    {
        activationArea.setDelegateView( mKnobImageView );
    }

    /**
     * Reconfigure an existing Slider instance with different setup data.
     * @param label - Label for the Slider
     * @param data - Data object representing the slider.
     * @param activationListener - Listener that is notified when the slider knob completely slides to
     * the right.
     */
    public void reconfigure( final String label, final T data, final ActivationListener<T> activationListener )
    {
        setLabel( label );
        setData( data );
        setActivationListener( activationListener );
        // A zero duration snaps the knob, label and colors back at once, so a reused slider shows
        // no leftover drag from its previous data.
        reset( 0 );
    }

    /**
     * Resets the knob and label translations to their respective start values (in case of touch ending, etc)
     * @param duration - Amount of miliseconds the reset animation will take.
     */
    private void reset( final int duration )
    {
        // Animates from the current translation, so a release mid-drag slides back from wherever
        // the knob is.
        final ObjectAnimator knobAnimation = ObjectAnimator.ofFloat( mKnobImageView,
                "translationX", mKnobImageView.getTranslationX(), mKnobTranslationStartX );
        knobAnimation.setDuration( duration );
        mKnobImageView.clearAnimation();
        cancelResetAnimations();
        mKnobResetAnimation = knobAnimation;
        knobAnimation.start();
        // reset location of label
        final ObjectAnimator labelAnimation = ObjectAnimator.ofFloat( mLabelTextView,
                "translationX", mLabelTextView.getTranslationX(), mLabelTranslationStartX );
        labelAnimation.setDuration( duration );
        mLabelTextView.clearAnimation();
        mLabelResetAnimation = labelAnimation;
        labelAnimation.start();
        // reset background and text color
        final int backgroundColor = getResources().getColor(
                mInactiveBackgroundColorResId );
        mBackground.setColor( backgroundColor );
        final int labelColor = getResources().getColor(
                mInactiveLabelColorResId );
        mLabelTextView.setTextColor( labelColor );
        // Restores full opacity, since adjustLabelAlpha may have faded the label.
        mLabelTextView.setAlpha( 1 );
    }

    /**
     * Cancels any running reset animations of the knob and label
     */
    private void cancelResetAnimations()
    {
        if ( mKnobResetAnimation != null )
        {
            mKnobResetAnimation.cancel();
        }
        if ( mLabelResetAnimation != null )
        {
            mLabelResetAnimation.cancel();
        }
    }

    /**
     * Decreases the alpha of the label when the mask (knob) starts "hiding" it. This is
     * basically the "delegate" motion from sliding to unlock on some phones.
     */
    private void adjustLabelAlpha()
    {
        final Rect knobBounds = UiUtil.getScreenBounds( mKnobImageView );
        final Rect labelBounds = UiUtil.getScreenBounds( mLabelTextView );
        float alpha = 1.0f;
        // if they intersect, then we need to see how much
        // they intersect and decrease label's alpha accordingly
        // this will make the label text slowly disappear as the knob passes it
        if ( labelBounds.intersect( knobBounds.left, knobBounds.top,
                knobBounds.right, knobBounds.bottom ) )
        {
            final float areaFactor = 0.7f;
            // The overlap never exceeds the knob width, so alpha stays within 0.3 to 1. Example:
            // 30 px overlap on a 60 px knob gives 1 - 0.5 * 0.7 = 0.65.
            alpha -= ( ( ( float )labelBounds.width() / ( float )knobBounds.width() ) * areaFactor );
        }
        mLabelTextView.setAlpha( alpha );
    }

    /**
     * Adust the intensity of a color based on the "reverse interpolated" fraction between active state and off state.
     * This maps color from one color to another based on where the knob is presently. We are reverse interpolating
     * because as t approaches 1.0 the activeState takes over and t=0 lets inactive take over. We basically
     * replace the saturation and value components as we slide from one to the other.
     * @param t - Time value indicating the current state of the transition between active and inactive states
     * @param inactiveColor - Color resource when the slider is in the inactive state
     * @param activeColor - Color resource when the slider is in the active state
     * @return The new color between active and inactive states.
     */
    private int adjustHsv( final float t, final int inactiveColor, final int activeColor )
    {
        // calcuate colors as hsv
        final int inactive = getResources().getColor( inactiveColor );
        final int active = getResources().getColor( activeColor );
        final float inactiveHsv[] = { 0, 0, 0 };
        final float activeHsv[] = { 0, 0, 0 };
        Color.colorToHSV( inactive, inactiveHsv );
        Color.colorToHSV( active, activeHsv );
        // linear interpolate things
        activeHsv[1] = inactiveHsv[1] + ( activeHsv[1] - inactiveHsv[1] ) * t;
        activeHsv[2] = inactiveHsv[2] + ( activeHsv[2] - inactiveHsv[2] ) * t;
        // HSVToColor without an alpha argument yields an opaque color, so any alpha in either
        // resource is dropped.
        return Color.HSVToColor( activeHsv );
    }

    /**
     * Adjusts the label color by the adjusHsv method
     * @param t - Time value indicating the current state of the transition between active and inactive states
     */
    private void adjustLabelColor( final float t )
    {
        final int labelColor = adjustHsv( t, mInactiveLabelColorResId, mActiveLabelColorResId );
        mLabelTextView.setTextColor( labelColor );
    }

    /**
     * Adjusts the background color by the adjustHsv method
     * @param t - Time value indicating the current state of the transition between active and inactive states
     */
    private void adjustBackgroundColor( final float t )
    {
        final int backgroundColor =
                adjustHsv( t, mInactiveBackgroundColorResId, mActiveBackgroundColorResId );

        mBackground.setColor( backgroundColor );
    }

    /**
     * Notify various listeners that the slider has been activated and then perform cleanup operations
     */
    private void onActivated()
    {
        // activator (Fragment or Activity) is responsible
        // for making known how we move the next mode.
        if ( mActivationListener != null )
        {
            // The listener runs before the reset, so it still sees the knob at its slid position
            // and the activated colors.
            mActivationListener.onActivate( this );
        }

        // reset for when they come back if there is something
        // wrong or multiple slides per thing
        reset( 0 );
    }

    /*
     * Begin Overrides
     */

    @Override
    protected void onLayout( final boolean changed, final int left, final int top,
                             final int right, final int bottom )
    {
        super.onLayout( changed, left, top, right, bottom );
        // looks awkard at very small sizes, but that's their fault
        // for not setting the text lower or increasing padding
        updateBackgroundHeight();
        // The translation limits depend on measured widths, so they are recomputed on every
        // layout. This must run before reset(), which animates to the start values computed here.
        // A layout during a drag therefore snaps the slider back.
        recalculate();
        reset( 0 );
    }

    @Override
    public boolean onTouch( final View view, final MotionEvent motionEvent )
    {
        final int action = motionEvent.getAction();
        boolean handled = true;
        switch ( action )
        {
            case MotionEvent.ACTION_DOWN:
                // remember where we started (so we can track
                // how far finger moved and relative direction)
                mPreviousTouchScreenX = ( int )motionEvent.getRawX();
                cancelResetAnimations();
                // Stops the parent, such as a scrolling or swiping container, from taking over the
                // move events of this drag.
                view.getParent().requestDisallowInterceptTouchEvent( true );
                break;
            case MotionEvent.ACTION_UP:
                // if they let up before we've been activated,
                // move it back to start
                if ( ( int )view.getTranslationX() < mKnobTranslationActivationX )
                {
                    reset( ANIMATION_DURATION );
                }
                else
                {
                    onActivated();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The knob moves 10% faster than the finger, allowing the user to get
                // the control action done more quickly and with less finger dragging.
                // The algorithm also takes into account the layout metrics of the view
                // the words and bounds on the knob in terms of offsets and the like
                final int touchX = ( int )motionEvent.getRawX();
                // offset by the padding since we are not allowed to draw there
                final Rect container = UiUtil.getScreenBoundsWithoutPadding( this );
                final Rect knob = UiUtil.getScreenBounds( view );
                final float factor = 1.1f;
                // The finger delta is scaled by 1.1, e.g. a 20 px move gives a 22 px offset. The
                // cast truncates, so a 1 px move stays 1.
                final int knobTouchOffset = ( int )( factor * ( touchX - mPreviousTouchScreenX ) );
                // Works in screen coordinates from the knob's drawn position, so the offset adds
                // to where the knob currently is.
                int xOriginCurrent = knob.left + knobTouchOffset;
                // offset from the leftmost x edge of this view
                final int xOriginMin = container.left + mKnobTranslationStartX;
                // offset from the leftmost x edge of this view
                final int xOriginMax = container.left + mKnobTranslationStopX;
                // Clamps the knob between its start and stop translations, whatever the finger
                // does.
                if ( xOriginCurrent < xOriginMin )
                {
                    xOriginCurrent = xOriginMin;
                }
                else if ( xOriginCurrent > xOriginMax )
                {
                    xOriginCurrent = xOriginMax;
                }
                // relative offset from translationX of 0,y
                final int xTranslationTo = xOriginCurrent - container.left;

                // is enough of a change for us to respond (to avoid noise/slop)
                if ( Math.abs( knobTouchOffset ) >= 1 )
                {
                    view.setTranslationX( xTranslationTo );
                    // Start is 0, so this runs from 0 at rest to 1 at the stop, e.g. 160 / 320 =
                    // 0.5.
                    final float interpolationFactor = xTranslationTo /
                            ( float )( mKnobTranslationStopX - mKnobTranslationStartX );
                    // labels are being translated along the axis
                    final int labelTranslation = ( int )( interpolationFactor *
                            ( mLabelTranslationStopX - mLabelTranslationStartX ) ) + mLabelTranslationStartX;

                    // move the label proportionally from its start towards its stop position
                    mLabelTextView.setTranslationX( labelTranslation );

                    // the label is on the right and we are sliding right, so we need to
                    // slowly change its text color as the knob passes it
                    if ( mDoesLabelChangeColor )
                    {
                        adjustLabelColor( interpolationFactor );
                    }

                    // change text alpha if requested
                    if ( mEnableBackgroundAlpha )
                    {
                        adjustLabelAlpha();
                    }

                    // are background color will be different at the end
                    // so they need to slowly change it
                    if ( mDoesBackgroundColorChange )
                    {
                        adjustBackgroundColor( interpolationFactor );
                    }
                }

                // This is updated even when nothing moved, so each event's delta is measured from
                // the previous event.
                mPreviousTouchScreenX = touchX;
                break;
            case MotionEvent.ACTION_CANCEL:
                // reset in case swipe parent swipes instead
                reset( ANIMATION_DURATION );
                break;
            default:
                // Other actions are left to the caller.
                handled = false;
                break;
        }

        return handled;
    }
}
