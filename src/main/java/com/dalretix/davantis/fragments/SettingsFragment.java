/*
 * Shows a greeting with the stored username, a push-notification switch and a logout button.
 * onCreateView inflates the layout and starts a user download that redraws through showData when
 * it answers. It also draws once at once from stored preferences, then wires the switch and the
 * logout button. Turning the switch on first shows a warning dialog, and either direction ends in
 * UpdateNotification, which sends the toggled state to the server and stores it only when the
 * server's answer matches. The loading overlay rl_loading is shown before each server request and
 * hidden in every branch that handles its answer.
 */
package com.dalretix.davantis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.MainActivity;
import com.dalretix.davantis.R;
import com.dalretix.davantis.classes.GetUser;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.interfaces.OnFragmentAttachedListener;
import com.dalretix.davantis.responses.PushResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass showing the user settings.
 */
public class SettingsFragment extends Fragment
{
	private OnFragmentInteractionListener mListener;
	
	FragmentManager   fragmentManager;
	SharedPreferences prefs;
	
	TextView		tv_name;
	Button			btn_logout;
	RelativeLayout	notificationsLayout;
	ToggleButton	s_notifications;
	RelativeLayout 	rl_loading;
	
	
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Static, so every instance shares it and the most recent newInstance call decides it;
	 * onAttach reports the section number to it.
	 */
	private static OnFragmentAttachedListener listener;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment SettingsFragment.
	 */
	public static SettingsFragment newInstance(int sectionNumber, OnFragmentAttachedListener listn )
	{
		// Replaces the shared listener for all SettingsFragment instances, not only the one
		// created here.
		listener = listn;
		
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		// The section number goes into the arguments so it is still there when the fragment is
		// recreated through the empty constructor; onAttach reads it back.
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	public SettingsFragment()
	{
		// Required empty public constructor
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View root_view = inflater.inflate( R.layout.fragment_settings, container, false );
		// UpdateNotification reads push_id and access_token from this store, while showData opens
		// the store named by pref_name itself.
		prefs  = ( (DavantisApplication) getActivity().getApplication() ).getSharedPreferences( getActivity() );
		
		btn_logout = ( Button ) root_view.findViewById( R.id.btn_logout );
		tv_name = ( TextView ) root_view.findViewById( R.id.tv_name );
		s_notifications = ( ToggleButton ) root_view.findViewById(R.id.s_notifications);
		notificationsLayout = (RelativeLayout) root_view.findViewById( R.id.notifications_panel );
		rl_loading = ( RelativeLayout ) root_view.findViewById( R.id.rl_loading );
		
		/* Data Download*/
		
		new GetUser(getActivity()) {
			@Override
			public void SuccessAction() {
				showData();
			}
			
			@Override
			public void FailAction() {
				showData();
			}
		};
		
		// Draws the stored values at once so the screen is filled while GetUser runs; both GetUser
		// outcomes call showData again, whether or not fresh data arrived.
		showData();
		
		addListeners();
		
		return root_view;
	}
	
	private void showData(){
		FragmentActivity act = getActivity();
		// The user download can answer after the fragment has left its activity.
		if (act == null) return;
		SharedPreferences sharedPref = act.getSharedPreferences( getString(R.string.pref_name), Context.MODE_PRIVATE);
		
		
		DavantisApplication application = ((DavantisApplication)getActivity().getApplication());
		//If push notifications are not allowed, hide the switch button
		if(!sharedPref.getBoolean(DavantisApplication.push_permission, false)){
			// INVISIBLE keeps the panel's space in the layout, and nothing in this class makes it
			// visible again for this view.
			notificationsLayout.setVisibility(View.INVISIBLE);
		}

		//Push notifications
		s_notifications.setChecked(application.getPushEnabledForCurrentUser(sharedPref));

		// With stored username u the text is the hello string, a space, then u.
		tv_name.setText(getString(R.string.hello)+" "+sharedPref.getString("username", ""));
	}
	
	private void createAndShowAlertDialog() {

        // Yes calls logout on the host activity, which is cast to MainActivity, so this fragment
        // works only inside that activity; No just cancels.
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        TextView titleText = new TextView( getActivity() );
        titleText.setText(R.string.ask_logout);
        titleText.setTextSize( TypedValue.COMPLEX_UNIT_SP, 17 );
        titleText.setPadding( 60, 30, 60, 30 );
        titleText.setTextColor( Color.BLACK );
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        builder.setCustomTitle(titleText);
        
        // Add the buttons
        
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	((MainActivity)getActivity()).logout();
            	dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
        
        builder.show();
        
    }
	
	private void addListeners(){
		
		s_notifications.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// isChecked already holds the state the click produced: on means warn first, off
				// means send the request straight away.
				if(s_notifications.isChecked()){
					alertAndUpdateNotification();}
				else{
					rl_loading.setVisibility(View.VISIBLE);
					UpdateNotification();
				}
			}
		} );
		
		btn_logout.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				createAndShowAlertDialog();
			}
		} );
		
	}
	
	
	/**
	 * Only an OK button is set; dismissing the dialog another way never calls UpdateNotification
	 * and turns the switch back off.
	 */
	private void alertAndUpdateNotification(){
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        TextView titleText = new TextView( getActivity() );
        titleText.setText(R.string.notifications_warning);
        titleText.setTextSize( TypedValue.COMPLEX_UNIT_SP, 17 );
        titleText.setPadding( 60, 30, 60, 30 );
        titleText.setTextColor( Color.BLACK );
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        builder.setCustomTitle(titleText);
        
        // Add the buttons
        
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	rl_loading.setVisibility( View.VISIBLE );
            	UpdateNotification();
            	dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	s_notifications.setChecked(false);
            }
        });
        
        builder.show();
	}
	
	private void UpdateNotification(){
		Log.i("Davantis", "Update notifications");
		Map<String,Object> params = new HashMap<>();
		
		DavantisApplication application = ((DavantisApplication)getActivity().getApplication());
		// -1 stands for no registered push id, and any value from 0 up is sent in the request
		// path.
		int push_id = prefs.getInt("push_id", -1);
		Log.i("Davantis","Push id is: " + push_id);

		if (push_id > -1) {
			// Ask the server to toggle the current push state
			params.put("enabled",!application.getPushEnabledForCurrentUser(prefs));
			params.put("locale", Locale.getDefault().getLanguage());
			// The token is read on each call, so the retry in the 401 branch sends whatever token
			// is stored at that moment.
			RestClient.get().UpdatePushToken("Bearer "+prefs.getString("access_token",""), push_id, params, new Callback<PushResponse>() {
				@Override
				public void success(PushResponse pushResponse, Response response) {
					Log.i("Davantis","Update notifications success");
					Log.i("Davantis",pushResponse.toString());

					boolean pushEnabled = application.getPushEnabledForCurrentUser(prefs);

					// Example: stored state false, so enabled=true was sent. An answer of true
					// equals !false, so true is stored and the switch is checked. An answer of
					// false leaves preferences unchanged and shows the error toast.
					if (pushResponse.isEnabled() == !pushEnabled) {
						//Update Shared Preferences for frontend value
						application.setPushEnabledForCurrentUser(!pushEnabled, prefs);
						s_notifications.setChecked(!pushEnabled);
						rl_loading.setVisibility(View.GONE);
					}
					else {
						//The server did not apply the change
						Toast.makeText(application,application.getString(R.string.err_change_push), Toast.LENGTH_LONG).show();
						rl_loading.setVisibility(View.GONE);
					}
				}

				@Override
				public void failure( RetrofitError error )
				{
					try
					{
						// A failure with no HTTP response throws here and lands in the catch,
						// which shows the error toast.
						int cod = error.getResponse().getStatus();

						// Each 401 answer refreshes the token and sends the same request again.
						if ( cod == DavantisApplication.CODE_401 )
						{
							application.refreshAccessToken();
							UpdateNotification();
						}
						else
						{
							Toast.makeText( application, application.getString( R.string.err_change_push ), Toast.LENGTH_LONG ).show();
						}
						Log.i( application.getString( R.string.app_name ), String.valueOf( error.getMessage() ) );
					}
					catch ( Exception e )
					{
						Toast.makeText( application, application.getString( R.string.err_change_push ), Toast.LENGTH_LONG ).show();
					}
					// Runs on every failure path, including right after a retry has been issued.
					// The switch goes back to the stored state.
					s_notifications.setChecked( application.getPushEnabledForCurrentUser( prefs ) );
					rl_loading.setVisibility( View.GONE );
				}
			});
		}
		else{
			// Without a push id nothing is sent, and the switch stays where the click left it.
			Toast.makeText( getActivity(), getString( R.string.err_change_push ), Toast.LENGTH_LONG ).show();
			rl_loading.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Forwards only while mListener is set; onDetach clears it.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Any exception from this call, a null listener or missing arguments included, is
		// swallowed so attaching still goes ahead.
		try {
			listener.onFragmentAttached(getArguments().getInt(ARG_SECTION_NUMBER));
		} catch(Exception e) {}
		
		super.onAttach( activity );
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
}
