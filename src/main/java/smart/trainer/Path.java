package smart.trainer;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Chooses where .smart video files go. Returns {"1" or "0", folder path or error message}.
 */
public class Path{
	
	///save to the internal memeory first , if no enough memory save to the external folder
	public static String[] getSavePath( int vidsize){
		int rootAvail=0;
		int extAvail=0;
		String success="0";
		String foldername="";
		
		boolean ext=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File root=Environment.getRootDirectory();	//get the root directory
		StatFs rootStat=new StatFs(root.getPath());	//statf to get the available blocks and block size
		
		// Both values are divided by 1024 before multiplying, giving MB while staying within int
		// range. For example, 2,000,000 blocks of 4096 bytes gives 1953 × 4 = 7812. vidsize must
		// also be in MB.
		rootAvail=((rootStat.getAvailableBlocks()/1024)*(rootStat.getBlockSize()/1024));	//get internal and available memory in mb
		
		
		if (rootAvail<vidsize){
			if (ext){
				
					File sd = Environment.getExternalStorageDirectory(); //get external files dir
					StatFs extStat=new StatFs(sd.getPath());	//statf to get the available blocks and block size
			
					extAvail=((extStat.getAvailableBlocks()/1024)*(extStat.getBlockSize()/1024));	//get external available memory in mb
					if (extAvail<vidsize){
						foldername="Neither the root directory nor the external directory has enough available space to download this video to.";
					}
					else{
						success="1";
						foldername=sd.getPath();
					}
			}else{
				foldername="The root directory does not have enough space to download this video to and no external directory could be found.";
			}
		}
		else{
			success="1";
			foldername=root.getPath();
		}
	
		if(success.equals("1")){
			// The path ends with "/", so callers can append the file name directly.
			foldername+="/.smart/";		//save the videos in the hidden folder .smart
			File directory=new File(foldername);
			// A folder that can't be made, such as one on the read-only system partition, is a failure.
			if(!directory.exists() && !directory.mkdirs()){
				success="0";
				foldername="The folder "+foldername+" could not be created.";
			}
			
		}
		
		return new String[]{success,foldername};
	}
	
	///search the internal first , if the video id is not in the root dir check the ext dir, if not in ext dir return "0" and a message.
	public static String[] getLoadPath(int videoid){
		String path="";
		String success="1";
		File film;
		
		// Uses the same root-then-external order as getSavePath. The file name is the video id
		// plus ".smart".
		path=Environment.getRootDirectory().getPath()+"/.smart/"+String.valueOf(videoid)+".smart";
		film=new File(path);
		
		
		if (!film.exists()){
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				path=Environment.getExternalStorageDirectory().getPath()+"/.smart/"+String.valueOf(videoid)+".smart";
				film=new File(path);
				if (!film.exists()){
					path = "Neither the root directory nor the external directory contains the requested video.";
					success = "0";
				}
			}else{
				success = "0";
				path = "The root directory does not contain the requested video and no external directory could be found.";
			}
		}
		
		return new String[]{success,path};
	}
	
	
	
	
}
