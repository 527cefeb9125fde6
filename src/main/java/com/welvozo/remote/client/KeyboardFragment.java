/*
 * Hosts an on-screen keyboard with four panels: lowercase, uppercase, symbol and shifted symbol.
 * onClick switches which of them is visible. onCreateView inflates the layout and routes every
 * key's clicks to this fragment. Mode keys swap panels and record the mode in keyboard_status. Any
 * other key sends its tag to the parent activity as "CLIENT_SENDKEY!<tag>|". onClick uses rootView
 * and parentActivity, so it relies on onCreateView having run first.
 */
package com.welvozo.remote.client;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class KeyboardFragment extends Fragment implements View.OnClickListener 
{
	
	protected View rootView = null;
	protected RemoteClientActivity parentActivity = null;
	/**
	 * Holds the current panel; onClick only compares it by equality with the codes below, so the
	 * codes just need to be distinct.
	 */
	protected int keyboard_status = KEYBOARD_LOWERCASE;
	protected static final int KEYBOARD_LOWERCASE        = 0x00000001;
	protected static final int KEYBOARD_UPPERCASE        = 0x00000002;
	protected static final int KEYBOARD_UPPERCASE_LOCKED = 0x00000003;
	protected static final int KEYBOARD_SYMBOL           = 0x00000004;
	protected static final int KEYBOARD_SYMBOL_SHIFT     = 0x00000005;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_keyboard, container, false);
		parentActivity = (RemoteClientActivity)this.getActivity();
		// Must run after inflation so the buttons exist; without it no key press reaches onClick.
		setOnClickListenerRecursive(rootView, this);
		return rootView;
	}
	
	// Attaches the listener to every Button and ImageButton found in the view tree.
	public void setOnClickListenerRecursive(Object obj, View.OnClickListener ocl)
	{
		// Only the children are tested, not obj itself, and a non-ViewGroup argument does nothing;
		// buttons inside nested layouts are reached by recursing into child ViewGroups.
		if(ViewGroup.class.isInstance(obj))
		{
			ViewGroup vg = (ViewGroup)obj;
			for(int i = 0; i < vg.getChildCount(); ++i)
			{
				if(Button.class.isInstance(vg.getChildAt(i)))
				{
					Button b = (Button)vg.getChildAt(i);
					b.setOnClickListener(ocl);
				}
				else if(ImageButton.class.isInstance(vg.getChildAt(i)))
				{
					ImageButton ib = (ImageButton)vg.getChildAt(i);
					ib.setOnClickListener(ocl);
				}
				else if(ViewGroup.class.isInstance(vg.getChildAt(i)))
				{
					setOnClickListenerRecursive(vg.getChildAt(i), ocl);
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		Log.d("TTTTT", "TTTTT: KeyboardFragment: onClick()!! " + v.getId());
		
		// The uppercase panel's shift key, whose icon shows whether caps lock is on, so every path
		// that leaves uppercase resets its image.
		ImageButton ib = (ImageButton)rootView.findViewById(R.id.btnUppShift);
		LinearLayout llLow = (LinearLayout)rootView.findViewById(R.id.keyboardLowercase);
		LinearLayout llUpp = (LinearLayout)rootView.findViewById(R.id.keyboardUppercase);
		LinearLayout llSym = (LinearLayout)rootView.findViewById(R.id.keyboardSymbol);
		LinearLayout llSymSh = (LinearLayout)rootView.findViewById(R.id.keyboardSymbolShift);

		switch(v.getId())
		{
			// Gives a one-shot uppercase: the icon is left unchanged, and the default case drops
			// back to lowercase after a single key.
			case R.id.btnLowShift:
				llLow.setVisibility(View.GONE);
				llUpp.setVisibility(View.VISIBLE);
				keyboard_status = KEYBOARD_UPPERCASE;
				break;
				
			case R.id.btnLowSymbol:
			case R.id.btnUppSymbol:
				ib.setImageResource(R.drawable.sym_keyboard_shift);
				llLow.setVisibility(View.GONE);
				llUpp.setVisibility(View.GONE);
				llSym.setVisibility(View.VISIBLE);
				llSymSh.setVisibility(View.GONE);
				keyboard_status = KEYBOARD_SYMBOL;
				break;
			
			case R.id.btnUppShift:
				// A second shift press locks caps, and a press while locked returns to lowercase,
				// giving the cycle lower, upper, locked, lower.
				if(keyboard_status == KEYBOARD_UPPERCASE)
				{
					ib.setImageResource(R.drawable.sym_keyboard_shift_locked);
					keyboard_status = KEYBOARD_UPPERCASE_LOCKED;
				}
				else
				{
					ib.setImageResource(R.drawable.sym_keyboard_shift);
					llLow.setVisibility(View.VISIBLE);
					llUpp.setVisibility(View.GONE);
					keyboard_status = KEYBOARD_LOWERCASE;
				}
				break;
			
			case R.id.btnSymShift:
				llSym.setVisibility(View.GONE);
				llSymSh.setVisibility(View.VISIBLE);
				keyboard_status = KEYBOARD_SYMBOL_SHIFT;
				break;
			
			case R.id.btnSymAlphabet:
			case R.id.btnSymShAlphabet:
				ib.setImageResource(R.drawable.sym_keyboard_shift);
				llLow.setVisibility(View.VISIBLE);
				llUpp.setVisibility(View.GONE);
				llSym.setVisibility(View.GONE);
				llSymSh.setVisibility(View.GONE);
				keyboard_status = KEYBOARD_LOWERCASE;
				break;
			
			case R.id.btnSymShShift:
				llSym.setVisibility(View.VISIBLE);
				llSymSh.setVisibility(View.GONE);
				keyboard_status = KEYBOARD_SYMBOL;
				break;
				
			// Any button without a mode id counts as a character key; a tag of x is sent as
			// CLIENT_SENDKEY!x|.
			default:
				Log.d("TTTTT", "TTTTT: KeyboardFragment: CLIENT_SENDKEY:" + v.getTag() + ";");
				parentActivity.sendMsg("CLIENT_SENDKEY!" + v.getTag() + "|");
				
				// A single key press on the (unlocked) uppercase keyboard returns to lowercase.
				ViewGroup vg = (ViewGroup)v.getParent().getParent();
				// Assumes each key sits in a row inside its panel, so the grandparent is the
				// panel; in locked mode the keyboard_status check keeps uppercase showing.
				if(vg.getId() == R.id.keyboardUppercase)
				{
					if(keyboard_status == KEYBOARD_UPPERCASE)
					{
						llLow.setVisibility(View.VISIBLE);
						llUpp.setVisibility(View.GONE);
						keyboard_status = KEYBOARD_LOWERCASE;
					}
				}
				break;
		}
	}
}
