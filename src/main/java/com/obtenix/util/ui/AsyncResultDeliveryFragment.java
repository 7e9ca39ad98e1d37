/*
 * A background task reports its result through taskFinished, and this fragment keeps that object.
 * If the attached activity implements Recipient, the fragment tells it which delivery id is ready.
 * The activity then fetches the object with getDelivery. The id is stored in the arguments bundle
 * by newInstance, so it survives recreation along with the fragment.
 */
package com.obtenix.util.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;

import com.obtenix.util.AsyncResultListener;

// Retained fragment that keeps an asynchronous result and notifies the hosting activity when it is ready.
@SuppressLint("NewApi")
public class AsyncResultDeliveryFragment extends Fragment implements AsyncResultListener {

	public static interface Recipient {
		public void onDeliveryReady(String id);
	}

	private static final String DELIVERY_ID = "id";

	private Object m_delivery;

	public static AsyncResultDeliveryFragment newInstance(String id) {
		AsyncResultDeliveryFragment fragment = new AsyncResultDeliveryFragment();

		Bundle arguments = new Bundle();
		arguments.putString(DELIVERY_ID, id);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps m_delivery across configuration changes. A result that
		// arrives while the activity is being rebuilt can then still be read later.
		setRetainInstance(true);
	}

	@Override
	public void taskFinished(Object task) {
		m_delivery = task;
		// If no activity is attached, or it does not implement Recipient, the result is only
		// stored. It must then be fetched with getDelivery.
		if (getActivity() instanceof Recipient) {
			((Recipient) getActivity()).onDeliveryReady(getArguments().getString(DELIVERY_ID));
		}
	}

	public Object getDelivery() {
		return m_delivery;
	}

}
