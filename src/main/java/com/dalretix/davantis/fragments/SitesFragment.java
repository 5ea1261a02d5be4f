/*
 * Lists the user's sites from the local Sugar database and lets the user make one the active site.
 * onCreateView sets up the list and calls getData, which, when the network is up, runs GetSites
 * and reloads sites_list from the database if any sites were reported. A row tap clears and saves
 * the selected flag on every other site, disables the list and calls getSite. On success getSite
 * stores the site's inputs and relays as InOutPut rows, marks the site selected, writes it to
 * preferences with reset filters and opens the MainActivity menu. sites_list is the state the
 * adapter reads, and each success path replaces it with a fresh database read.
 */
package com.dalretix.davantis.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalretix.davantis.DavantisApplication;
import com.dalretix.davantis.MainActivity;
import com.dalretix.davantis.R;
import com.dalretix.davantis.classes.GetSites;
import com.dalretix.davantis.classes.InOutPut;
import com.dalretix.davantis.classes.ResetToken;
import com.dalretix.davantis.classes.RestClient;
import com.dalretix.davantis.classes.Site;
import com.dalretix.davantis.interfaces.OnFragmentAttachedListener;
import com.dalretix.davantis.responses.SitesResponse;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass listing the user's sites.
 */
public class SitesFragment extends Fragment
{
	private OnFragmentInteractionListener mListener;
	
	FragmentManager   fragmentManager;
	SharedPreferences prefs;
	
	ListView  lv_sites;
	TextView  tv_empty;
	
	Activity activity;
	/**
	 * Written as filter_event_types each time a site is chosen, replacing any earlier event
	 * filter.
	 */
	private String default_event_filter = "[1, 2, 3, 7, 10, 11, 18]";
	
	RelativeLayout rl_loading;
	
	private ListAdapter mAdapter;
	/**
	 * Stays empty until GetSites succeeds with at least one site; each replacement is followed by
	 * notifyDataSetChanged so the list redraws.
	 */
	List<Site> sites_list = new ArrayList<>();
	
	private String test_cameras;
	private String test_eventtypes;
	
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Static, so it is shared by every instance and set by the latest newInstance call.
	 */
	private static OnFragmentAttachedListener listener;
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment SitesFragment.
	 */
	public static SitesFragment newInstance(int sectionNumber, OnFragmentAttachedListener listn )
	{
		listener = listn;
		
		SitesFragment fragment = new SitesFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	public SitesFragment()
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
		// Kept so callbacks and the adapter's row inflater can use the activity.
		activity = getActivity();
		View root_view = inflater.inflate( R.layout.fragment_list, container, false );

		rl_loading = ( RelativeLayout ) root_view.findViewById( R.id.rl_loading );
		mAdapter = new ListAdapter();
		lv_sites = ( ListView ) root_view.findViewById( R.id.lv_list );
		lv_sites.setAdapter(mAdapter);
		tv_empty = (TextView) root_view.findViewById(android.R.id.empty);
		// The ListView is not told about this view; getData shows or hides it itself.
		tv_empty.setText(getString(R.string.empty_sites));
		
		/* Data Download*/
		
		getData();
		
		addListeners();
		
		return root_view;
	}
	
	private void getData(){
		//Download the sites list
		try
		{
			// getSite reads access_token from prefs and writes the chosen site to it, so this
			// assignment must run before any row click, as onCreateView ensures.
			prefs = activity.getSharedPreferences( getActivity().getString( R.string.pref_name ), Context.MODE_PRIVATE );
			
			Boolean sites_refresh = false;
			
			if(((DavantisApplication)activity.getApplication()).isNetworkAvailable()){
				rl_loading.setVisibility(View.VISIBLE);
				new GetSites(activity.getApplication(), sites_refresh )
				{
					@Override
					public void SuccessAction( int total )
					{
						// A total of 0 leaves sites_list as it was and shows the empty text.
						if(total>0){
							sites_list =  SugarRecord.listAll(Site.class);
							mAdapter.notifyDataSetChanged();
							tv_empty.setVisibility(View.GONE);
						} else
						{
							tv_empty.setVisibility(View.VISIBLE);
						}
						rl_loading.setVisibility(View.GONE); 
					}
					
					@Override
					public void FailAction()
					{
						rl_loading.setVisibility(View.GONE);
					}
				};
			}
			else{
				// When offline nothing is downloaded, the overlay stays hidden and sites_list
				// keeps what it holds.
				Toast.makeText(activity, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
			}
			
			
			// Runs right after GetSites is started, before it answers; the success path notifies
			// again.
			mAdapter.notifyDataSetChanged();
			
		}// end try
		catch ( Exception e )
		{
			e.printStackTrace();
		}// end catch
		
	}
	
	private void addListeners(){
		
		lv_sites.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
			{
				rl_loading.setVisibility( View.VISIBLE );
				
				try
				{
					// Example: with 3 sites and a tap on row 1, sites 0 and 2 are cleared and
					// saved, and getSite(1) runs. The tapped site's flag is set only when getSite
					// succeeds.
					for ( int j = 0; j < sites_list.size(); j++ )
					{
						if ( position == j )
						{
							// Every failure branch re-enables the list. A 401 leaves it disabled
							// until the retried getSite ends.
							lv_sites.setEnabled( false ); //Block further clicks while the site loads
							getSite( j );
						}
						else
						{
							sites_list.get( j ).setSelected( false );
							sites_list.get( j ).save();
						}
					}
					
					mAdapter.notifyDataSetChanged();
				}
				catch ( Exception e ){
					e.printStackTrace();
				}
				
			}
		});
	}
	
	private void getSite(final int position){
		// Removes every InOutPut row before the request, so the previous site's inputs and relays
		// are gone even if this request fails.
		InOutPut.deleteAll(InOutPut.class);
		
		
		RestClient.get().getSite("Bearer " + prefs.getString("access_token", ""), sites_list.get(position).getSite_id(), new Callback<SitesResponse>(){
			@Override
			public void success( SitesResponse site_response, Response response )
			{
				Log.i("Davantis",site_response.toString());


				if(site_response.getInputs() != null){

					for(int y=0; y<site_response.getInputs().size();y++)
					{

						InOutPut in = new InOutPut();
						in.setSite_id(Long.parseLong(sites_list.get(position).getSite_id()));
						// Rows from getInputs get type 0 and rows from getRelays get type 1, which
						// is what tells the two kinds apart in the table.
						in.setType(0);
						in.setId_inout(site_response.getInputs().get(y).getId());
						in.setAlias(site_response.getInputs().get(y).getAlias());
						in.setStatus(site_response.getInputs().get(y).getStatus());
						in.save();

					}

				}

				if(site_response.getRelays() != null){

					for(int u=0; u<site_response.getRelays().size();u++)
					{
						InOutPut in = new InOutPut();
						in.setSite_id(Long.parseLong(sites_list.get(position).getSite_id()));
						in.setType(1);
						in.setId_inout(site_response.getRelays().get(u).getId());
						in.setAlias(site_response.getRelays().get(u).getAlias());
						in.setStatus(site_response.getRelays().get(u).getStatus());
						in.save();
					}


				}
				
				sites_list.get( position ).setSelected( true );
				sites_list.get( position ).save();
				
				//Save the selected site in the preferences and reset the filters
				SharedPreferences.Editor editor = prefs.edit();
				// commit writes synchronously, so the new site and the reset filters are stored
				// before the menu opens.
				editor.putString( "site_id", sites_list.get( position ).getSite_id() );
				editor.putString( "selected_site", sites_list.get( position ).getAlias() );
				editor.putString( "filter_event_types", default_event_filter );
				editor.remove( "filter_date" );
				editor.remove( "filter_cameras" );
				editor.remove( "filter_cra" );
				editor.commit();
				
				// Reloaded from the database so the rows show the selected flags just saved.
				sites_list =  SugarRecord.listAll(Site.class);
				mAdapter.notifyDataSetChanged();
				rl_loading.setVisibility(View.GONE);
				
				((MainActivity) activity).openMenu();
				//Activate again the list to allow clicks in other event
				lv_sites.setEnabled( true );
			}
			
			@Override
			public void failure( RetrofitError error )
			{
				try
				{
					if(error != null){
						// A failure with no HTTP response throws here and ends in the catch, which
						// shows the err_site toast.
						int cod = error.getResponse().getStatus();
						
						if ( cod == DavantisApplication.CODE_401 )
						{
							// After the token is reset, getSite runs again for the same position
							// and clears the InOutPut rows again. The overlay stays shown until
							// that retry ends.
							new ResetToken(activity){
								@Override
								public void SuccessAction()
								{
									getSite(position);
								}
								
								@Override
								public void FailActionReset()
								{
									lv_sites.setEnabled( true );
									rl_loading.setVisibility( View.GONE );
								}
							};
	
						}
						else
						{
							lv_sites.setEnabled( true );
							rl_loading.setVisibility( View.GONE );
							Toast.makeText( activity, getString( R.string.err_site ), Toast.LENGTH_LONG ).show();
						}
					}
					else{
						lv_sites.setEnabled( true );
						rl_loading.setVisibility( View.GONE );
						Toast.makeText( activity, getString( R.string.no_conn ), Toast.LENGTH_LONG ).show();
					}
				}
				catch ( Exception e )
				{
					lv_sites.setEnabled( true );
					rl_loading.setVisibility( View.GONE );
					Toast.makeText( activity, getString( R.string.err_site ), Toast.LENGTH_LONG ).show();
				}
			}
		});

	}
	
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
	
	/**
	 * Reads sites_list on every call, so after notifyDataSetChanged it shows whichever list the
	 * field holds at that moment.
	 */
	private class ListAdapter extends BaseAdapter
	{
		
		public int getCount()
		{
			return sites_list.size();
		}
		
		public Site getItem( int position )
		{
			return sites_list.get( position );
		}
		
		public long getItemId( int position )
		{
			// The row position doubles as the item id.
			return position;
		}
		
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// A fresh row is inflated on every call; convertView is not reused.
			View v = activity.getLayoutInflater().inflate( R.layout.check_row, null );
			TextView title = ( TextView ) v.findViewById( R.id.tv_title );
			ImageView ivCheck = (ImageView) v.findViewById(R.id.iv_check);
			try
			{
				title.setText( getItem( position ).getAlias() );
				
				// The checked icon marks the site whose selected flag is set, and every other row
				// gets the unchecked icon.
				if ( getItem( position ).getSelected() )
				{
					ivCheck.setImageDrawable(getResources().getDrawable(R.drawable.checked));
				}
				else{
					ivCheck.setImageDrawable( getResources().getDrawable( R.drawable.unchecked ) );
				}
				
				
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			
			return v;
		}
	}
	
	
}
