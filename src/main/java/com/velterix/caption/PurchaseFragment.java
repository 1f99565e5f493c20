/*
 * Builds a purchase screen whose controls hand off to a BillingHelper passed in through
 * setListener, which must be called before the view is created for the price, button hiding and
 * alternate text to take effect. A long press on the star calls launchTestPurchase, the purchase
 * button calls launchPurchase, and the rating button opens a URL from resources. Five or more taps
 * on the price call setPurchased. The helper reference is dropped in onDestroy.
 */
package com.velterix.caption;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PurchaseFragment extends Fragment 
{
	private String tag = PurchaseFragment.class.getSimpleName();
	private BillingHelper listener;
    /**
     * Counts taps on the price label since the view was last created; onCreateView resets it, so a
     * recreated view starts from zero.
     */
    private int clickCount;
    private final int clickThreshold = 5;

    public PurchaseFragment() 
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.purchase_fragment, container, false);
        clickCount = 0;

		// test mode
		ImageView star = (ImageView) v.findViewById(R.id.purchase_star);
		star.setLongClickable(true);
        star.setOnLongClickListener(new ImageView.OnLongClickListener() {
            public boolean onLongClick(View view) {
            // With no helper set, the long press does nothing but is still consumed.
            if(listener != null) {
                listener.launchTestPurchase(getActivity());
                Log.d(tag, "starting SageBilling test item");
            }
            // Returning true marks the long press as handled, so no ordinary click follows it.
            return true;
        }});

		Button purchase_button = (Button) v.findViewById(R.id.purchase_button);
		// The helper is read only while the view is built, so a helper set afterwards will not
		// hide the button.
		if ((listener != null) && (listener.getLocalPurchase().contains("Q67"))) {
			// Hide the purchase button when the local purchase data contains the marker.
			purchase_button.setVisibility(Button.GONE);
        }

		purchase_button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				if(listener != null) 
				{
					listener.launchPurchase(getActivity());
					Log.d(tag, "starting SageBilling purchase item");
				}
			}
		});
		
		Button rating_button = (Button) v.findViewById(R.id.rating_button);
		rating_button.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				String url = getActivity().getResources().getString(R.string.rating_url);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				
				PurchaseFragment.this.startActivity(i);
			}
			
		});
		
		TextView price = (TextView) v.findViewById(R.id.purchase_price);
		if (listener != null) {
			String price_text = listener.getPrice("purchase");
			// A null price leaves the text from the layout in place.
			if (price_text != null) {
				price.setText(price_text);
			}
        }
        price.setClickable(true);
        price.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               clickCount++;
               // Because of >=, every tap from the fifth onward calls setPurchased again; taps 5,
               // 6 and 7 each make a call.
               if ((clickCount >= clickThreshold) && (listener != null)) {
                   listener.setPurchased(true, true);
               }
           }
       });

		
		TextView content = (TextView) v.findViewById(R.id.purchase_content);
		if ((listener != null) && (listener.getLocalPurchase().contains("UjxQ"))) {
			String txt = getActivity().getResources().getString(R.string.purchase_text_alternate);
			if (txt != null) {
				content.setText(txt);
			}
        }
		return v;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	public void setListener(BillingHelper h) 
	{
		listener = h;
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();		
	}
	
	@Override
	public void onDestroy() 
	{
		// Dropping the helper here stops later clicks from reaching it.
		if(listener != null)
			listener = null;
		
		super.onDestroy();
	}

}
