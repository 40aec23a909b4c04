/*
 * Holds a directory listing: the entries of the current folder, the chain of folders leading to
 * it, and whether the listing comes from the SD card or Dropbox. clone copies both lists entry by
 * entry through FileInfo.clone, while clonePath copies only the folder chain and the source and
 * leaves the entry list empty.
 */
package ir.pritevel.hesabdarplus.content;

import java.io.Serializable;
import java.util.ArrayList;

public class Files implements Serializable{
	private static final long serialVersionUID = -4859786324736372154L;
	public static final int SOURCE_SDCARD = 0;
	public static final int SOURCE_DROPBOX = 1;
	
	public ArrayList<FileInfo> files = new ArrayList<FileInfo>(); // current directory files //
	/**
	 * The first element is the outermost folder and the last is the current one; getFullPath joins
	 * them in this order.
	 */
	public ArrayList<FileInfo> path = new ArrayList<FileInfo>(); // current directory path files //
	private int source = SOURCE_SDCARD;
	
	@Override
	public Files clone(){
		final Files fs = new Files();
		final ArrayList<FileInfo> newFiles = new ArrayList<FileInfo>(), newPath = new ArrayList<FileInfo>();
		for(int i = 0, count = files.size(); i < count; i++){
			newFiles.add(files.get(i).clone());
		}
		for(int i = 0, count = path.size(); i < count; i++) {
			newPath.add(path.get(i).clone());
		}
		fs.files = newFiles;
		fs.path = newPath;
		fs.source = source;
		return fs;
	}
	
	public Files clonePath(){
		final Files fs = new Files();
		final ArrayList<FileInfo> newPath = new ArrayList<FileInfo>();
		for(int i = 0, count = path.size(); i < count; i++) {
			newPath.add(path.get(i).clone());
		}
		fs.path = newPath;
		fs.source = source;
		return fs;
	}
	
	public void addFile(FileInfo file){
		files.add(file);
	}
	
	public void addPath(FileInfo dir){
		path.add(dir);
	}
	
	public FileInfo getFile(int index){
		return files.get(index);
	}
	
	public FileInfo getPathLevel(int index){
		return path.get(index);
	}
	
	/**
	 * Joins folder names with " : ", so a path of "root" and "docs" gives "root : docs"; an empty
	 * path gives null instead of an empty string.
	 */
	public String getFullPath(){
		final int count = path.size();
		if(count != 0){
			final StringBuilder str = new StringBuilder();
			FileInfo dir;
			for(int i = 0; i < count; i++){
				dir = path.get(i);
				str.append(dir.getName());
				if(i != count - 1)
					str.append(" : ");
			}
			return str.toString();
		}
		return null;
	}
	
	public int pathCount(){
		return path.size();
	}
	
	public int filesCount(){
		return files.size();
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}
}
