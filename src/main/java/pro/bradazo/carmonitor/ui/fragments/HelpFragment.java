/*
 * Shows a help screen as an expandable list in which each theme is a group and its questions are
 * the children. onCreateView reads question/answer JSON from a raw resource, parses it with Gson
 * into a Help, and hands it to HelpAdapter. Group names for analytics always come from the English
 * file, even when the Russian content is shown. onResume attaches the click listeners and onPause
 * removes them. Answer rows show HTML with clickable links and a grid of drawable thumbnails;
 * tapping a thumbnail opens FullScreenViewActivity.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.models.Help;
import pro.bradazo.carmonitor.ui.activities.FullScreenViewActivity;
import pro.bradazo.carmonitor.ui.components.ClickableTextViewLinks;

public class HelpFragment extends Fragment implements HasTitle{
	
	private ExpandableListView helpList;
	private HelpAdapter  helpAdapter;
	/**
	 * Position of the one group the click listener has opened, or -1 when none is open; it is only
	 * updated by that listener.
	 */
	private int expandedGroup = -1;
	private View root;
	
	/**
	 * Lowercase slugs of the English theme titles, indexed by group position and read by
	 * onGroupExpanded.
	 */
	private List<String> helpThemesForAnalytics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this instance, and so helpAdapter and expandedGroup, across configuration changes;
		// onCreateView still reloads the help content each time it builds a view.
		setRetainInstance(true);
		
		helpAdapter = new HelpAdapter();
		helpThemesForAnalytics = new ArrayList<String>();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears the listeners added in onResume so that each resume installs exactly one set; it
		// relies on onCreateView having already set helpList and root.
		helpList.setOnGroupClickListener(null);
		
		root.findViewById(R.id.buttonWriteToTechSupport).setOnClickListener(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		helpList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				
				// Opens at most one group at a time, for example: group 2 is open and group 5 is
				// tapped, so 5 expands, 2 collapses and expandedGroup becomes 5; tapping 5 again
				// collapses it and resets the value to -1. Returning true consumes the click, so
				// the list's own toggle does not also run.
				if(helpList.isGroupExpanded(groupPosition)){
    				helpList.collapseGroup(groupPosition);
    				expandedGroup =  -1;
    			} else {
    				helpList.expandGroup(groupPosition);
    				if(expandedGroup!=-1)helpList.collapseGroup(expandedGroup);
    				expandedGroup =  groupPosition;	
    			}
				
				return true;
			}
		});
		
		root.findViewById(R.id.buttonWriteToTechSupport).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				WriteMessageDialogFragment writeMessageDialogFragment = WriteMessageDialogFragment.factory("From Help",  null, true, true);
				writeMessageDialogFragment.show(getFragmentManager(), WriteMessageDialogFragment.TAG);
				
			}
		});
		
	}

	/**
	 * Walks the title one character at a time, turning spaces and hyphens into underscores, and
	 * counts only the spaces as word breaks. "How to connect the adapter" becomes
	 * "how_to_connect_the", and "Wi-Fi setup" becomes "wi_fi_setup". A null or empty title gives
	 * "".
	 */
	private String getThemeForAnalytics(String currentTheme){
		
		String modifiedTheme = "";
		if(currentTheme!=null && !currentTheme.equals("")){
			
			int wordCount = 0;
			int wordCountMax = 3;
			for(int i=0;i<currentTheme.length();i++){
				
				String buf = currentTheme.substring(i,i+1);
				
				if(buf.equals(" ") || buf.equals("-")){
					
					if(buf.equals(" ")) wordCount++;
					buf = "_";
				}
				// The loop stops at the fourth space, before that space is appended, so the slug
				// keeps at most four words and has no trailing underscore.
				if ((wordCount > wordCountMax) ) break;
				modifiedTheme = modifiedTheme + buf;
				
			}
			
			modifiedTheme = modifiedTheme.toLowerCase();
		}
		return modifiedTheme;
	}

	/**
	 * Adds one slug per theme, in theme order; a null help gives an empty list.
	 */
	private List<String> createHelpThemesForAnalytics(Help help){

		List<String> list = new ArrayList<String>();
		
		if(help!=null){
			
			for (int i = 0; i < help.getThemes().size(); i++) {
				
				list.add(getThemeForAnalytics(help.getThemes().get(i).getTitle()));
				
			}
			
		}
		return list;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.help, null);
		
		helpList = (ExpandableListView) root.findViewById(R.id.socialRatingsList);
		helpList.setAdapter(helpAdapter);
		
		Help help = null;
		//get from resources
		help = Help.factory(new Gson().fromJson(getByteArrayOutputStream(getActivity().getResources().openRawResource(R.raw.questions_en)).toString(), JsonObject.class));
		// The slugs are built from the English content before any replacement, so analytics names
		// do not depend on the locale.
		helpThemesForAnalytics = createHelpThemesForAnalytics(help);
		// Only the "ru" language switches the displayed content; every other locale sees the
		// English file.
		if(Locale.getDefault().getLanguage().equals("ru"))
			help = Help.factory(new Gson().fromJson(getByteArrayOutputStream(getActivity().getResources().openRawResource(R.raw.questions_ru)).toString(), JsonObject.class));
		
		helpAdapter.refreshHelp(help);
		
		return root;
	}
	
	/**
	 * Copies the stream one byte at a time until read() returns -1. On an IOException it prints
	 * the stack trace and returns whatever bytes were read before the failure.
	 */
	private ByteArrayOutputStream getByteArrayOutputStream(InputStream inputStream){
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			
			for (int ctr = inputStream.read(); ctr != -1; ctr = inputStream.read())
			    byteArrayOutputStream.write(ctr);
			
			inputStream.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream;
	}

	public class HelpAdapter extends BaseExpandableListAdapter{

		private Help help = new Help();
		/**
		 * Written by InitGridLayout and passed to each new GridViewImageAdapter as the side length
		 * of its images.
		 */
		private  int columnWidth;

		public void refreshHelp(Help help){
			this.help = help;
		}

		@Override
		public int getGroupCount() {
			return help.getThemes().size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return help.getThemes().get(groupPosition).getQuestions().size();
		}

		@Override
		public Help.Theme getGroup(int groupPosition) {
			return help.getThemes().get(groupPosition);
		}

		@Override
		public Help.Question getChild(int groupPosition, int childPosition) {
			return help.getThemes().get(groupPosition).getQuestions().get(childPosition);
		}

		/**
		 * Every id is 0 and hasStableIds returns false, so the list cannot use ids to tell rows
		 * apart.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View groupView,
				ViewGroup parent) {
			if (groupView == null) {
				groupView = HelpFragment.this.getActivity().getLayoutInflater().inflate(R.layout.help_title, null);
			}
			
			Help.Theme group = getGroup(groupPosition);
				
			TextView name = (TextView) groupView.findViewById(R.id.helpGroupTitle);
			name.setText(group.getTitle());
			groupView.setBackgroundResource(R.color.socialRatingsItemBackgroundEven);
			return groupView;
			
		}

		@Override
		public void onGroupExpanded(final int groupPosition){
			// Sends an analytics event only when the position has a matching slug. The scrolling
			// is then posted so it runs after the list has laid out the expanded children: the
			// group is selected, its on-screen row is found, and the list is asked to bring that
			// row's whole rectangle into view.
			super.onGroupExpanded(groupPosition);
			
			if(helpThemesForAnalytics!=null && helpThemesForAnalytics.size()>groupPosition){
				AnalyticsSender.helpSectionExpanded(helpThemesForAnalytics.get(groupPosition));
			}
			
			helpList.post(new Runnable() {
				
				@Override
				public void run() {
					helpList.setSelection(groupPosition);
					
					// getChildAt counts only the visible children, so the group's flat position
					// minus the first visible position gives its index; a row that is off screen
					// gives null, which is why the check follows.
					View groupRow = helpList.getChildAt(helpList.getFlatListPosition(
							ExpandableListView.getPackedPositionForGroup(groupPosition)) - helpList.getFirstVisiblePosition());
					if(groupRow!=null){
						helpList.requestChildRectangleOnScreen(groupRow, new Rect(0, 0,
								groupRow.getRight(),
								groupRow.getHeight()),
							    false);
					}
					
				}});
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition) {
			
		}


		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View view, ViewGroup parent) {
			if (view == null) {
					view = HelpFragment.this.getActivity().getLayoutInflater().inflate(R.layout.help_item, null);
		    }
			
			// Positions past the current question count get the recycled or new view back
			// unfilled.
			if(childPosition<getChildrenCount(groupPosition))
			{
				Help.Question child = getChild(groupPosition, childPosition);
				TextView hint = (TextView) view.findViewById(R.id.quesitonName);
				hint.setText(child.getQuestion());
				
				TextView questionAnswer = ((TextView) view.findViewById(R.id.questionAnswer));
				// Parsed without an image getter or tag handler; LinkMovementMethod then makes the
				// link spans respond to taps.
				questionAnswer.setText(Html.fromHtml(child.getAnswer(),null,null));
				questionAnswer.setLinksClickable(true);
				questionAnswer.setMovementMethod(LinkMovementMethod.getInstance());
				
				CharSequence text = questionAnswer.getText();
				// Only Spannable text is rebuilt by ClickableTextViewLinks.reformatText.
				if(text instanceof Spannable){
					questionAnswer.setText(ClickableTextViewLinks.reformatText(HelpFragment.this.getActivity(), text));
				}

				// Shows the dots layout for every question after the first. For a theme with three
				// questions, rows 1 and 2 show it and row 0 hides it.
				view.findViewById(R.id.suspensionPointsLayout).setVisibility(
						((getGroup(groupPosition).getQuestions().size()>1) && (childPosition > 0)) ?
								View.VISIBLE : View.GONE
				);
				
				ArrayList<Integer> pictures = new ArrayList<Integer>();
				if(child.getPictures().size()>0)
				{
					for (int i = 0; i < child.getPictures().size(); i++) {

						// Each picture name is looked up as a drawable in this package; a result
						// of 0 means no such drawable, and that entry is skipped.
						int id = getResources().getIdentifier(child.getPictures().get(i).getPicture(), "drawable", HelpFragment.this.getActivity().getPackageName());
						if(id != 0) pictures.add(id);
					}
				}
				
				GridView gridView = (GridView) view.findViewById(R.id.grid_view);
				if(pictures.size()>0)
				{
					gridView.setVisibility(View.VISIBLE);
					
					// Must run before the adapter is built, because it sets the columnWidth that
					// the adapter uses.
					gridView = InitGridLayout(gridView);
					
					// setting grid view adapter
					GridViewImageAdapter adapter = new GridViewImageAdapter(HelpFragment.this.getActivity(), pictures, columnWidth);
					gridView.setAdapter(adapter);
				     
				}
				else{
					gridView.setVisibility(View.GONE);
				}
			}
			
			
			
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
		
		/**
		 * Lays out three fixed-width columns with 8dp padding and 8dp gaps. The row spends four
		 * paddings (left, right and two gaps), so width = (screen − 4·padding) / 3. With a 1080px
		 * screen and a 24px padding: (1080 − 96) / 3 = 328px.
		 */
		private GridView InitGridLayout(GridView gridView){
			
			float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());;
			float rightMargin = 4*padding;
			float screenWidth = Utils.getScreenWidth(getActivity()); 
			
			// The cast to int truncates any fractional pixel.
			columnWidth = (int) (((float)screenWidth - rightMargin) / 3);
			// set num of columns
			gridView.setNumColumns(3);
		        	
			// set column width
			gridView.setColumnWidth(columnWidth);
		        	
			// set stretch mode
			gridView.setStretchMode(GridView.NO_STRETCH);
			
			gridView.setPadding((int) padding, (int) padding,
					(int) padding, (int) padding);
	
			// set horizontal and vertical spacing between the thumbnails
			gridView.setHorizontalSpacing((int) padding);
			gridView.setVerticalSpacing((int) padding);
			
			return gridView;
		}

		
	}
	
	@Override
	public int getTitleId()
	{	return R.string.helpFragmentTitle;
	}
	
	/**
	 * Shows each drawable id as a square, center-cropped ImageView whose side is imageWidth;
	 * tapping one opens the full-screen viewer.
	 */
	public class GridViewImageAdapter extends BaseAdapter {
		 
	    private Activity activity;
	    private ArrayList<Integer> pictures = new ArrayList<Integer>();
	    private int imageWidth;
	    
	    public GridViewImageAdapter(Activity activity, ArrayList<Integer> pictures, int imageWidth) {
	        this.activity = activity;
	        this.pictures = pictures;
	        this.imageWidth = imageWidth;
	    }
	 
	    @Override
	    public int getCount() {
	        return pictures.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return pictures.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        if (convertView == null) {
	        	imageView = new ImageView(activity);
	        } else {
	        	imageView = (ImageView) convertView;
	        }
	 
	        // The bitmap is decoded from the resource again on every bind, including for recycled
	        // views.
	        Bitmap image = BitmapFactory.decodeResource(activity.getResources(),pictures.get(position));
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        imageView.setLayoutParams(new GridView.LayoutParams(imageWidth, imageWidth));
	        imageView.setImageBitmap(image);
	 
	 
	        // image click listener
	        imageView.setOnClickListener(new OnImageClickListener(position));
	        return imageView;
	    }
	 
	    private class OnImageClickListener implements View.OnClickListener {
	 
	        private int position;
	        
	        // constructor
	        public OnImageClickListener(int position) {
	        	this.position = position;
	        }
	 
	        @Override
	        public void onClick(View v) {
	            // on selecting grid view image
	            // launch full screen activity
	            Intent i = new Intent(activity, FullScreenViewActivity.class);
	            // Passes the full id list under "pictures" and the tapped index under "position",
	            // so the viewer can start at that image.
	            i.putIntegerArrayListExtra("pictures", pictures);
	            i.putExtra("position", position);
	            activity.startActivity(i);
	        }
	 
	    }
	 
	}
	
}
