/*
 * Describes one file or folder, taken either from local storage or from a Dropbox entry: name,
 * path, modification date as a PersianCalendar, time as a short string, revision, size and an icon
 * resource. fromFile and fromDropboxEntry fill it the same way: the timestamp goes through
 * Calendar into an android Time holding year, month and day and then into a PersianCalendar, and
 * getFileType chooses the icon from the extension. compareTo orders entries by date and then by
 * time, and clone gives the copies that Files.clone relies on.
 */
package ir.pritevel.hesabdarplus.content;

import com.dropbox.client2.DropboxAPI;

import ir.pritevel.hesabdarplus.PersianCalendar;
import ir.pritevel.hesabdarplus.R;
import ir.pritevel.hesabdarplus.Time;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileInfo implements Comparable<FileInfo>, Serializable {
	private static final long serialVersionUID = 1404058978389330669L;
	/**
	 * Stays -1 until setIndex is called.
	 */
	private int index = -1;
	private String name,path,time, rev;
	private PersianCalendar date;
	private boolean isDir = false;
    private int iconRes = 0;
    private long size = 0;
	
	public FileInfo() {
		super();
	}
	
	@Override
	public FileInfo clone(){
		final FileInfo f = new FileInfo();
		f.setIndex(getIndex());
		f.setName(getName());
		f.setPath(getPath());
		// The date is copied through Clone instead of being shared; the other fields are strings
		// and primitives.
		f.setDate(getDate() == null ? null : getDate().Clone());
		f.setTime(getTime());
		f.setDir(isDir());
		f.setRev(getRev());
		f.setSize(getSize());
		f.setIconRes(getIconRes());
		return f;
	}
	
	public int getIndex(){
		return index;
	}
	
	public void setIndex(int id){
		this.index = id;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * For a file the name is cut at the last dot: "report.v2.hes" gives "report.v2", and a name
	 * with no dot is returned whole. Folder names are returned unchanged.
	 */
	public String getNoExtName() {
		final String name;
		if(isDir())
			name = this.name;
		else {
			final int doteIndex = getName().lastIndexOf(".");
			if(doteIndex == -1)
				name = getName();
			else
				name = getName().substring(0,doteIndex);
		}
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDirectory(){
		// A file path is cut at its last slash, so "/a/b/c.hes" gives "/a/b"; a folder returns its
		// own path.
		return isDir() ? path:path.substring(0, path.lastIndexOf("/"));
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public PersianCalendar getDate() {
		return date;
	}

	public void setDate(PersianCalendar date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isDir() {
		return isDir;
	}

	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}
	
	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public String getRev() {
		return rev;
	}

	public void setRev(String rev) {
		this.rev = rev;
	}
	
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Only the ".hes" and ".pdf" endings are recognized, and the match is case-sensitive; folders
	 * and every other name give "".
	 */
	public String getFileType(){
		if(isDir())
			return "";
		else{
			if(getName().endsWith(".hes"))
				return "hes";
			else if(getName().endsWith(".pdf"))
				return "pdf";
		}
		return "";
	}

	public static FileInfo fromFile(File file){
		final FileInfo fileInfo = new FileInfo();
		fileInfo.setName(file.getName());
		fileInfo.setPath(file.getAbsolutePath());
		fileInfo.setDir(file.isDirectory());
		fileInfo.setSize(file.length());
		// lastModified is in milliseconds and is read in the default time zone; only hour and
		// minute are kept, and seconds are set to 0.
		final Date d = new Date(file.lastModified());
		final Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		final Time time = new Time(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
		// Calendar.MONTH and android Time.month both count from 0, so the month is copied without
		// adjustment.
		final android.text.format.Time t = new android.text.format.Time();
		t.year = cal.get(Calendar.YEAR);
		t.month = cal.get(Calendar.MONTH);
		t.monthDay = cal.get(Calendar.DAY_OF_MONTH);
		final PersianCalendar fileDate = new PersianCalendar(t);
		fileInfo.setDate(fileDate);
		fileInfo.setTime(time.toShortString());
		if(fileInfo.getFileType().equals("hes"))
			fileInfo.setIconRes(R.drawable.ic_database);
		else if(fileInfo.getFileType().equals("pdf"))
			fileInfo.setIconRes(R.drawable.ic_pdf);
		else
			fileInfo.setIconRes(0);
		return fileInfo;
	}

	// EEE, dd MMM yyyy HH:mm:ss 
	public static FileInfo fromDropboxEntry(DropboxAPI.Entry entry){
		final FileInfo fileInfo = new FileInfo();
		fileInfo.setName(entry.fileName());
		fileInfo.setPath(entry.path);
		fileInfo.setDir(entry.isDir);
		fileInfo.setRev(entry.rev);
		fileInfo.setSize(entry.bytes);
		// SimpleDateFormat uses the default locale for day and month names. If parsing fails, date
		// and time stay null while the other fields are still filled.
		final DateFormat ff = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
		Date d;
		try {
			d = ff.parse(entry.modified);
		} catch (ParseException e) {
			d = null;
			e.printStackTrace();
		}
		if(d != null){
			final Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			final Time time = new Time(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
			final android.text.format.Time t = new android.text.format.Time();
			t.year = cal.get(Calendar.YEAR);
			t.month = cal.get(Calendar.MONTH);
			t.monthDay = cal.get(Calendar.DAY_OF_MONTH);
			final PersianCalendar fileDate = new PersianCalendar(t);
			fileInfo.setDate(fileDate);
			fileInfo.setTime(time.toShortString());
		}
		if(fileInfo.getFileType().equals("hes"))
			fileInfo.setIconRes(R.drawable.ic_database);
		else if(fileInfo.getFileType().equals("pdf"))
			fileInfo.setIconRes(R.drawable.ic_pdf);
		else
			fileInfo.setIconRes(0);
		return fileInfo;
	}

	@Override
	public int compareTo(FileInfo file) {
		final int thisObjDate, thisObjTime, fileObjDate, fileObjTime;
		thisObjDate = Integer.valueOf(getDate().toString());
		fileObjDate = Integer.valueOf(file.getDate().toString());
		int ret;
		if(thisObjDate > fileObjDate)
			ret = 1;
		else if(thisObjDate < fileObjDate)
			ret = -1;
		else{
			thisObjTime = Integer.valueOf(getTime().replace(":", ""));
			fileObjTime = Integer.valueOf(file.getTime().replace(":", ""));
			if(thisObjTime > fileObjTime)
				ret = 1;
			else if(thisObjTime < fileObjTime)
				ret = -1;
			else
				ret = 0;
		}
		return ret;
	}
}
