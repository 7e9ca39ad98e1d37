/*
 * Wraps the platform EditText as a portable UI view whose text, focus, editor-action and back-key
 * events are forwarded to JavaScript through five interface ids created with the view's proxy. The
 * listeners set in the constructor call into JavaScript only while m_jsViewDestroyed is false.
 * After each call they put the caret back, because the script may rewrite the text. The nested
 * proxy turns script calls into framework settings by keeping its own copy of the input-type bits
 * and writing the whole copy back on each change. Touch and draw events go to the proxy as well as
 * to the base class, and onJavaScriptViewDestroyed releases the interfaces and stops further
 * forwarding.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * getView returns this and getPortableUiViewProxy returns the proxy field, so the view and its
 * proxy can each reach the other.
 */
public class PortableUiEditTextView extends EditText implements IPortableUiView 
{    
    //----------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------   
    public PortableUiEditTextView(Context context)
    {
        // Field initializers run after this call returns and before the lines below, so the proxy
        // and all five interface ids already exist when the listeners are installed.
        super(context);

        // For consistency with other elements, make EditText's start with regular font weight, with non-italic style.
        setTypeface(JavaScriptUi.getTypefaceForFontWeightAndStyle(getContext(), 0, 0));       
        // Text starts at the top-left corner rather than being centred vertically, so multi-line
        // text fills the field from the top.
        setGravity(Gravity.TOP | Gravity.LEFT);            
        
        // Watch for text changes.
        addTextChangedListener(new TextWatcher() 
        {
            // The framework calls this before onTextChanged for every edit, so m_text always holds
            // the whole text from just before the current change.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) 
            {
                // Used in onTextChanged() to determine if text has changed.
                m_text = s.toString();
            }
            // Nothing is done after the edit; all forwarding happens in onTextChanged.
            @Override
            public void afterTextChanged(Editable s) 
            {
            }
            // Compares whole strings, so an edit that leaves the text equal, such as setting the
            // same text again, sends nothing to JavaScript; the boolean the script returns is not
            // used here.
            @Override
            public void onTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) 
            {      
                // Did something actually change?
                if (!m_text.equals(s.toString()) && !m_jsViewDestroyed)
                {
                    // Pass the call to JavaScript.
                    int selectionStart = PortableUiEditTextView.this.getSelectionStart();
                    // The caret range is read before the script runs, because the script may
                    // replace the text and move the selection.
                    int selectionEnd = PortableUiEditTextView.this.getSelectionEnd();
                    PortableUiEditTextView.this.getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onTextChangedInterface);
                    int textLength = PortableUiEditTextView.this.getText().length();
                    // With empty text there is nothing to select, so the selection is left alone.
                    if (textLength > 0)
                    {
                        // Each end is clamped to the new length; for example a caret at 7..7 whose
                        // text the script cuts to 4 characters becomes 4..4.
                        PortableUiEditTextView.this.setSelection(Math.min(selectionStart, textLength), Math.min(selectionEnd, textLength));
                    }
                }
            }
        });
        
       // For the events it forwards, the script's return value decides whether the editor action
       // is consumed.
       setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                boolean handled = false;
                // Once the JavaScript view is gone, every action is returned unhandled to the
                // framework.
                if (!m_jsViewDestroyed)
                {
                    // Done and Next actions are sent to JavaScript, and so is the down action of the
                    // Enter key, once per press. Anything else goes straight back to the framework.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                        handled = true;
                    else if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        handled = true;
    
                    if (handled)
                    {
                        // Pass the call to JavaScript.
                        int selectionStart = PortableUiEditTextView.this.getSelectionStart();
                        int selectionEnd = PortableUiEditTextView.this.getSelectionEnd();
                        // The script's result replaces handled, so returning false lets the
                        // framework apply its own default for Done, Next or Enter.
                        handled = PortableUiEditTextView.this.getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onReturnKeyInterface);
                        int textLength = PortableUiEditTextView.this.getText().length();
                        if (textLength > 0)
                        {
                            // Same clamping as in onTextChanged, for text the script may have
                            // changed.
                            PortableUiEditTextView.this.setSelection(Math.min(selectionStart, textLength), Math.min(selectionEnd, textLength));
                        }
                   }
                }
                return handled;
            }
        });
    }  

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) 
    {
        // Forwards every back-key event, whatever its action, before the input method sees it. It
        // then always returns the base result, so the script is told about the key but cannot
        // consume it.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && !m_jsViewDestroyed)
        {
            // Pass the call to JavaScript.
            getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onExplicitKeyboardClose);
        }
        return super.onKeyPreIme(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
       // Pass the call to the proxy.
       boolean proxyCall = m_portableUiViewProxy.onViewTouchEvent(event);
       
       // Pass the call to the base class.
       boolean baseCall = super.onTouchEvent(event);
        
        // Both calls run before their results are combined, so the base class still handles every
        // touch when the proxy consumes it; writing proxy || super in one expression would skip
        // the base.
        return proxyCall || baseCall;
    }
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        
        if (!m_jsViewDestroyed)
        {
            // Each focus change sends exactly one notification: focus when focus is gained, blur
            // when it is lost.
            if (gainFocus)
            {
                // Pass the call to JavaScript.
                getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onFocusInterface);
            }
            else
            {
                // Pass the call to JavaScript.
                getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onBlurInterface);
            }
        }
    }
    
    /**
     * The proxy draws first, so whatever it paints lies under the text and caret that the base
     * class draws.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Pass the call to the proxy.
        m_portableUiViewProxy.onDrawView(canvas);

        // Pass the call to the base class.
        super.onDraw(canvas);     
    }
    
    //----------------------------------------------------------------------
    // Overrides
    //----------------------------------------------------------------------
    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_portableUiViewProxy;
    }
  
    @Override
    public View getView()
    {
        return this;
    }
    
    //----------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------
    @Override
    public void onJavaScriptViewDestroyed()
    {
        // Set before the interfaces are released; the listeners check it first, so they make no
        // further calls through the released ids.
        m_jsViewDestroyed = true;
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onTextChangedInterface);
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onBlurInterface);
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onFocusInterface);
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onReturnKeyInterface);
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onExplicitKeyboardClose);
    }
    
    @Override
    public void onViewProxyMeasurement(int width, int height)
    {
        // Records the given size as the measured size, as onMeasure would.
        setMeasuredDimension(width, height);
    }
    
    //----------------------------------------------------------------------
    // Static Factory Methods
    //----------------------------------------------------------------------
    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiEditTextView(context);
    }
    
    //----------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------
    protected PortableUiEditTextViewProxy m_portableUiViewProxy = new PortableUiEditTextViewProxy(this);
    /**
     * Null until the first beforeTextChanged call, which always comes before the first
     * onTextChanged.
     */
    private String m_text;
    /**
     * Declared after the proxy field because each of these initializers calls
     * getPortableUiViewProxy(); moving them above it would read a null proxy.
     */
    private int m_onTextChangedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnChange");
    private int m_onBlurInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnBlur");
    private int m_onFocusInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnFocus");
    private int m_onReturnKeyInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnReturnKeyPress");
    private int m_onExplicitKeyboardClose = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnExplicitKeyboardCloseAndroid");
    /**
     * Set once by onJavaScriptViewDestroyed and never cleared; every forwarding path checks it.
     */
    private boolean m_jsViewDestroyed = false;
    
    //----------------------------------------------------------------------
    // Portable UI View Proxy
    //----------------------------------------------------------------------
    static class PortableUiEditTextViewProxy extends PortableUiTextView.PortableUiTextViewProxy
    {
        //----------------------------------------------------------------------
        // Enums
        //----------------------------------------------------------------------
        static class KeyboardType
        {
          /**
           * Values sent by the script and matched in View_TextInputViewSetKeyboardType; any other
           * number matches no case there.
           */
          final static public int Default = 0;               // Default keyboard type (letters).
          final static public int Numbers = 1;               // Numbers and limited symbols keyboard.
          final static public int Email = 2;                 // Optimized visual elements for e-mail address entry.
          final static public int Url = 3;                   // Optimized visual elements for url entry.
          final static public int Decimal = 4;               // Numbers, a minus sign and a decimal point.
          final static public int Phone = 5;                 // Keypad to enter a phone number.
        };
        
        static class ReturnKeyType
        {
          /**
           * Each value other than Default maps to one IME action in
           * View_TextInputViewSetReturnKeyType; Default and unknown values leave no action set.
           */
          final static public int Default = 0;               // Inserts a newline character, the user must tap the dismiss button to close the keyboard.
          final static public int Go = 1;                    // Go important action to load the request webpage.
          final static public int Search = 2;                // Search important action to submit a search query.
          final static public int Send = 3;                  // SEND important action to submit a send operation.
          final static public int Next = 4;                  // Next important action that often moves onto the next text field.
          final static public int Done = 5;                  // Done important action to dismiss the keyboard.
        };
        
        //----------------------------------------------------------------------
        // Constructors
        //----------------------------------------------------------------------
        public PortableUiEditTextViewProxy(IPortableUiView view)
        {
            // The base constructor has to run before the view's input type is read. The field's =
            // 0 initializer runs between the two, so the value read here is the one kept.
            super(view);
            // The setters start from the field's own type, text on several lines.
            m_inputTypeFlags = getViewAsEditText().getInputType();
        }
        
        //----------------------------------------------------------------------
        // Methods
        //----------------------------------------------------------------------
        @Override
        public EditText getViewAsEditText()
        {
            return (EditText)getView();
        }
        
        public void View_RequestKeyboardOpen()
        {
             EditText editText = getViewAsEditText();
             
             // Focus is requested first, because the soft keyboard is shown for the focused view.
             editText.requestFocus();
             InputMethodManager imm = (InputMethodManager)getContext().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
             imm.showSoftInput(editText, 0);
         
        }
        
        public void View_RequestKeyboardClose()
        {   
            EditText editText = getViewAsEditText();
            
            InputMethodManager imm = (InputMethodManager)getContext().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard for the window that holds this field.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        
        public void View_TextInputViewDisableAutoCorrection()
        {
            // The flag is added to the stored bits, so earlier choices such as a number class or a
            // password variation stay set; nothing in this class clears it again.
            m_inputTypeFlags |= EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            getViewAsEditText().setInputType(m_inputTypeFlags);
        }
        
        public void View_TextInputViewSetSecureTextEntry(boolean secure)
        {
            // A number field, such as a PIN, keeps its class and uses the number password
            // variation; any other field becomes a text password field.
            boolean number = (m_inputTypeFlags & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_NUMBER;
            // For example, a field of number class with secure true gains the number password
            // variation; turning secure off clears only the password variation that matches the
            // field's current class.
            if (secure && number)
            {
                m_inputTypeFlags |= EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD;
            }
            else if (secure)
            {
                m_inputTypeFlags |= EditorInfo.TYPE_CLASS_TEXT;
                m_inputTypeFlags |= EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
            }
            else
            {
                m_inputTypeFlags &= ~(number ? EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD : EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // The whole stored set is written back, so the platform always gets the bits kept here
            // and not the field's current type.
            getViewAsEditText().setInputType(m_inputTypeFlags);
        }
        
        public void View_TextInputViewSetKeyboardType(int keyboardType)
        {
            // Each clear removes bits that one of the cases below may set, so switching from Email
            // to Numbers, for example, leaves no email variation behind. Password and
            // no-suggestion bits are not in this list and survive the change.
            m_inputTypeFlags &= ~EditorInfo.TYPE_CLASS_TEXT;
            m_inputTypeFlags &= ~EditorInfo.TYPE_CLASS_NUMBER;
            m_inputTypeFlags &= ~EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            m_inputTypeFlags &= ~EditorInfo.TYPE_TEXT_VARIATION_URI;
            m_inputTypeFlags &= ~EditorInfo.TYPE_NUMBER_FLAG_DECIMAL;
            m_inputTypeFlags &= ~EditorInfo.TYPE_CLASS_PHONE;
            // A value outside KeyboardType matches no case, and the field keeps only the bits left
            // after the clears.
            switch(keyboardType)
            {
                case KeyboardType.Default : m_inputTypeFlags |= EditorInfo.TYPE_CLASS_TEXT; break;
                case KeyboardType.Numbers : m_inputTypeFlags |= EditorInfo.TYPE_CLASS_NUMBER; break;
                case KeyboardType.Email :
                {
                    m_inputTypeFlags |= EditorInfo.TYPE_CLASS_TEXT;
                    m_inputTypeFlags |= EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; 
                    break;
                }
                case KeyboardType.Url :
                {
                    m_inputTypeFlags |= EditorInfo.TYPE_CLASS_TEXT;
                    m_inputTypeFlags |= EditorInfo.TYPE_TEXT_VARIATION_URI;
                    break;
                }
                case KeyboardType.Decimal :
                {
                    // Decimal is the number class plus the decimal flag, so
                    // View_TextInputViewSetSecureTextEntry still treats it as a number field.
                    m_inputTypeFlags |= EditorInfo.TYPE_CLASS_NUMBER;
                    m_inputTypeFlags |= EditorInfo.TYPE_NUMBER_FLAG_DECIMAL;
                    break;
                }
                case KeyboardType.Phone 
                : m_inputTypeFlags |= EditorInfo.TYPE_CLASS_PHONE; 
                break;
            }
            getViewAsEditText().setInputType(m_inputTypeFlags);
        }
        
        public void View_TextInputViewSetReturnKeyType(int returnKeyType)
        {
            // Starts from zero, so Default and unknown values give 0, the unspecified action.
            int keyFlags = 0;
            switch(returnKeyType)
            {
                case ReturnKeyType.Go : keyFlags |= EditorInfo.IME_ACTION_GO; break;
                case ReturnKeyType.Search : keyFlags |= EditorInfo.IME_ACTION_SEARCH; break;
                case ReturnKeyType.Send : keyFlags |= EditorInfo.IME_ACTION_SEND; break;
                // Of these actions, onEditorAction forwards only Next and Done by their id; the
                // others reach the script only when they come with an Enter key-down event.
                case ReturnKeyType.Next : keyFlags |= EditorInfo.IME_ACTION_NEXT; break;
                case ReturnKeyType.Done : keyFlags |= EditorInfo.IME_ACTION_DONE; break;
            }
            // Replaces all IME options at once, including any that were set elsewhere.
            getViewAsEditText().setImeOptions(keyFlags);         
        }      
        
        public void View_SetUserInputCharacterLimit(int numberOfChars)
        {
            // Replaces every existing input filter with this one, so a later call swaps the limit
            // rather than adding a second filter.
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(numberOfChars);
            getViewAsEditText().setFilters(filters);
        }
        
        public void View_SetEditable(boolean editable)
        {
            PortableUiEditTextView textView = (PortableUiEditTextView)getView();
            // A disabled view also stops taking focus and touches, not only typing.
            textView.setEnabled(editable);
        }

        public void View_SetTextSelectionIndices(int begin, int end)
        {
            PortableUiEditTextView textView = (PortableUiEditTextView)getView();
            // The indices go straight to setSelection, which throws if either one lies outside the
            // text.
            textView.setSelection(begin, end);
        }

        @Override
        public void View_SetDisableTouches(boolean disableTouches)
        {
            EditText editText = getViewAsEditText();

            if (disableTouches)
            {
                // This listener runs before onTouchEvent and consumes every touch, so neither the
                // proxy nor the base class sees any touch.
                editText.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent ev)
                    {
                        // Always block the touch if we're disabling touches.
                        return true;
                    }
                });
            }
            else
            {
                // Installed even when scrolling is off; m_enableScroll is read on each touch, so
                // View_EnableScroll takes effect without the listener being set again.
                editText.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent ev)
                    {
                        if (m_enableScroll)
                        {
                            // Stops a scrolling parent from taking over the gesture so the field
                            // can scroll its own text; the hold is released when the finger lifts.
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (ev.getAction() & MotionEvent.ACTION_MASK)
                            {
                                case MotionEvent.ACTION_UP:
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            }
                        }
                        
                        // Do not consume the actual event.
                        return false;
                    }
                });
            }          

            super.View_SetDisableTouches(disableTouches);
        }

        public void View_EnableScroll(boolean enable)
        {
            // Has effect only while the listener installed by View_SetDisableTouches(false) is in
            // place.
            m_enableScroll = enable;
        }        

        //----------------------------------------------------------------------
        // Attributes
        //----------------------------------------------------------------------
        private int m_inputTypeFlags = 0;
        private boolean m_enableScroll = false;
    }
}
