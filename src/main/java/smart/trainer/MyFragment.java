/*
 * Shows one tutorial page whose layout is picked by the "which" value that MyDialogFragment puts
 * in its arguments.
 */
package smart.trainer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MyFragment extends Fragment
{
    private static final String TAG = "Main Fragment";
    int[] arrFragments = {R.layout.fragment_tutorial_step_1,
    		              R.layout.fragment_tutorial_step_2,
    		              R.layout.fragment_tutorial_step_3,
    		              R.layout.fragment_tutorial_step_4,
    		              R.layout.fragment_tutorial_step_5};
    View view;
    
	int which;
	
	@Override
	public void setArguments(Bundle args)
	{
	    super.setArguments(args);

	    which = args.getInt("which");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // which is 1-based. For example, which 3 inflates arrFragments[2], the step 3 layout, and
	    // a value outside 1 to 5 throws.
	    view = inflater.inflate(arrFragments[which - 1], null, false);

	    return view;
	}
}
