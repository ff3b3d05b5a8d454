/*
 * Opens one buffered data stream on a file inside a folder of external storage. Mode 1 creates the
 * folder and file and opens the file for writing, mode 2 opens it for reading, and any other mode
 * opens nothing. Open failures are only printed and leave the stream null. Close closes whichever
 * stream was opened; the constructor opens at most one per instance.
 */
package com.drasavio.sstv;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDCard {
	private DataOutputStream dos;
	private DataInputStream dis;
	private final String eol;
	  

	public SDCard(String dir,String filename,int mode)
	{   
		eol=System.getProperty("line.separator");
		String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
		File myNewFolder = new File(extStorageDirectory+"/"+dir);
		if(mode==1)
		{
			myNewFolder.mkdir();
		}
		File file = new File(Environment.getExternalStorageDirectory()+"/"+dir+"/"+filename);
		try {
			if(mode==1)
			{
				file.createNewFile();
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			}
			else if(mode==2)
			{
				dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void Close()
	{
		try {
			if(dos!=null)
			{
				dos.close();
			}
			else if(dis!=null)
			{
				dis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}   
	}

}
