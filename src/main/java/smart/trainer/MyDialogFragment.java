/*
 * Shows a five-page tutorial in an untitled dialog. A ViewPager holds five MyFragment pages,
 * numbered 1 to 5 through their "which" argument, and a row of five dot images marks the current
 * page. The width and height arrive in the arguments and are applied to the pager in onResume, so
 * setArguments has to run before the dialog is shown, or both stay 0. The pager's page-selected
 * callback calls changePage to refresh the dots and the next/done image. Tapping a dot jumps to
 * its page, and the next/done image closes the dialog only on the last page.
 */
package smart.trainer;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MyDialogFragment extends DialogFragment
{
	ImageView imgNextDone;
	ViewPager vpTutorial;
	/**
	 * Entry i is the drawable for dot i. Both arrays need one entry per dot, because changePage
	 * indexes them by dot position.
	 */
	int[] arrInactiveDots = {R.drawable.inactive_1, R.drawable.inactive_2, R.drawable.inactive_3, R.drawable.inactive_4, R.drawable.inactive_5};
	int[] arrActiveDots = {R.drawable.active_1, R.drawable.active_2, R.drawable.active_3, R.drawable.active_4, R.drawable.active_5};
	List<ImageView> arrImages = new ArrayList<ImageView>();
	int width;
	int height;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0); //styling the dialog
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    vpTutorial.setLayoutParams(new LinearLayout.LayoutParams(width, height)); //Fixed width & height
	}
	
	@Override
	public void setArguments(Bundle args)
	{
	    super.setArguments(args); //Get parameters

	    // Bundle.getInt returns 0 for a missing key.
	    width = args.getInt("width"); //Get the width to draw
	    height = args.getInt("height"); //Get the height to draw
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View vMain =  inflater.inflate(R.layout.dialog_tutorial, container, false); 

		vpTutorial = (ViewPager)vMain.findViewById(R.id.vpTutorial);
		imgNextDone = (ImageView)vMain.findViewById(R.id.imgNextDone);
		imgNextDone.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				nextDone();
			}
		});
		
		// A view created again gets its own five dots.
		arrImages.clear();
		arrImages.add((ImageView)vMain.findViewById(R.id.imgDot1));
		arrImages.add((ImageView)vMain.findViewById(R.id.imgDot2));
		arrImages.add((ImageView)vMain.findViewById(R.id.imgDot3));
		arrImages.add((ImageView)vMain.findViewById(R.id.imgDot4));
		arrImages.add((ImageView)vMain.findViewById(R.id.imgDot5));
		
		// Runs before the pager has an adapter, so the first dot is marked active at the start.
		// Later updates come only from onPageSelected.
		changePage(0);
		
		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener()
		{
			
			public void onPageSelected(int position)
			{
				changePage(position);
			}
			
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}
			
			public void onPageScrollStateChanged(int arg0)
			{
			}
		};
		
		vpTutorial.setOnPageChangeListener(listener);
		
		List<Fragment> fragments = getFragments();
		FragmentManager fmManager = getChildFragmentManager();
		MyPageAdapter pgAdapter = new MyPageAdapter(fmManager, fragments);
		vpTutorial.setAdapter(pgAdapter);
		
		return vMain;
	}
	
	private List<Fragment> getFragments()
	{
		List<Fragment> fList = new ArrayList<Fragment>();

		fList.add(getFragment(1));
		fList.add(getFragment(2));
		fList.add(getFragment(3));
		fList.add(getFragment(4));
		fList.add(getFragment(5));

		return fList;
	}
	
	private MyFragment getFragment(int i)
	{
		MyFragment fragment = new MyFragment();
		fragment.setArguments(getBundle(i));
		return fragment;
	}
	
	private Bundle getBundle(int i)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("which", i);
		return bundle;
	}
	
	/**
	 * Resets every dot to its inactive drawable and rebinds its jump-to-page click, then marks
	 * only dot key active. key must be 0 to 4. For example, key 2 lights the third dot and shows
	 * inactive_done, while key 4 shows active_done.
	 */
	private void changePage(int key)
	{
		for (int i = 0; i < arrImages.size(); i++)
		{
			arrImages.get(i).setImageResource(arrInactiveDots[i]);
			
			final int index = i;
			
			arrImages.get(i).setOnClickListener(new View.OnClickListener()
			{
				
				public void onClick(View v)
				{
					vpTutorial.setCurrentItem(index, true);
				}
			});
		}
		
		arrImages.get(key).setImageResource(arrActiveDots[key]);
		imgNextDone.setImageResource((key!=4)?R.drawable.inactive_done:R.drawable.active_done);
	}
	
	private void nextDone()
	{
		// On pages 0 to 3 a tap does nothing. Only the fifth page, index 4, dismisses.
		if(vpTutorial.getCurrentItem() == 4)
		{
			dismiss(); //Removes the dialog
		}
	}
}
