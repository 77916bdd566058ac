/*
 * Keeps one process-wide store of starred links plus an in-memory back stack of visited links.
 * Starred links live in a list that keeps their order and in a map keyed by short URL for lookup.
 * Append and delete change both and set a dirty flag, and flushStarredScreenList writes the list
 * to a private file only while that flag is set. setContext must be called before loading or
 * flushing, because the file location comes from the context. After a failed read the list and map
 * are null, and isStarredScreen, appendStarredScreen and deleteStarredScreen then log and return
 * false without changing anything.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;

import com.ralrirex.app.qbrick.model.SavedLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

import org.apache.commons.io.IOUtils;

public class QbrickScreenManager {
	private static final String TAG = "QbrickScreenManager";
	
	/* Static Member */
	private static QbrickScreenManager singletonInstance = new QbrickScreenManager();
	
	private Context context;
	
	/* Member for starred bricks */
	private HashMap<String, SavedLink> starredScreenMap = null;
	private ArrayList<SavedLink> starredScreenList = null;
	/**
	 * True once the in-memory list differs from the file; it is cleared by loading and by a
	 * successful flush.
	 */
	private boolean starredScreenDirty = false;
	
	private Stack<SavedLink> backStack = new Stack<SavedLink>();
		
	/* Private Constructor */
	private QbrickScreenManager() {
		LogUtils.d(TAG, "QbrickCategoryManager constructor()!!!");
	}
	
	/* Static Methods */
	public static QbrickScreenManager getInstance() {
		return QbrickScreenManager.singletonInstance;
	}
	
	/* Setter for context */
	public void setContext(Context context) {
		this.context = context;
	}
	
	/* Loads the starred screen list from disk, only once. */
	public void loadStarredScreenIfNotLoaded() {
		// A null list means either that nothing was loaded yet or that the last read failed, so a
		// failed read is retried on the next call.
		if(starredScreenList == null)
			loadStarredScreenList();
		else LogUtils.d(TAG,"loadStarredScreenIfNotLoaded(): Already Loaded!!");
	}

	/* Returns a File object of starred link screen list */
	private File getScreenListFile() {
		// The file sits in the app's private "data" directory, which needs setContext to have been
		// called first.
		return new File(context.getDir("data", Context.MODE_PRIVATE), "link_list");
	}

	/* Read the list file from disk and make the structure on memory */
	private void loadStarredScreenList() {
		LogUtils.d(TAG, "loadStarredScreenList()");
		ObjectInputStream inputStream;
		starredScreenDirty = false;

		File file = this.getScreenListFile();
		FileInputStream fileInputStream = null;

		try {
			fileInputStream = new FileInputStream(file);
			inputStream = new ObjectInputStream(fileInputStream);
			// The file holds the whole list as one serialized object, the same object that
			// flushStarredScreenList writes.
			starredScreenList = (ArrayList<SavedLink>)inputStream.readObject();
			inputStream.close();
			this.convertScreenListToMap();
			LogUtils.d(TAG,"loadStarredScreenList(): success!!");
		} catch (FileNotFoundException e) {
			LogUtils.d(TAG,"loadStarredScreenList(): FileNotFoundException!! " + e.getMessage());
			// A missing file means nothing has been starred yet, so loading starts with an empty
			// list and map rather than null.
			starredScreenList = new ArrayList<SavedLink>();
			starredScreenMap = new HashMap<String, SavedLink>();
		} catch (StreamCorruptedException e) {
			LogUtils.wtf(TAG,"loadStarredScreenList(): StreamCorruptedException!! " + e.getMessage());
			// Unreadable data leaves both structures null, which the starred methods below check
			// for.
			starredScreenList = null;
			starredScreenMap = null;
		} catch (IOException e) {
			LogUtils.wtf(TAG,"loadStarredScreenList(): IOException!! " + e.getMessage());
			starredScreenList = null;
			starredScreenMap = null;
		} catch (ClassNotFoundException e) {
			LogUtils.wtf(TAG,"loadStarredScreenList(): ClassNotFoundException!! " + e.getMessage());
			starredScreenList = null;
			starredScreenMap = null;
		} finally {
			// A failed read leaves the file open otherwise.
			IOUtils.closeQuietly(fileInputStream);
		}
	}

	/* Convert ArrayList<SavedLink> to HashMap<ShortUrl, SavedLink> */
	private void convertScreenListToMap() {
		HashMap<String, SavedLink> map = new HashMap<String, SavedLink> ();
		if(starredScreenList != null) {
			for(SavedLink screen : starredScreenList) {
				LogUtils.d(TAG, "before screen:\n" + screen.toString());
				// Each link is normalized before its short URL is read as the key. If two links
				// share a key, the later one wins in the map while the list keeps both.
				screen.normalize();
				LogUtils.d(TAG, "after screen:\n" + screen.toString());
				map.put(screen.getShortUrl(), screen);
			}
			starredScreenMap = map;
		}
	}

	/* Checks whether the screen is in the starred map */
	public boolean isStarredScreen(SavedLink screen) {
		boolean result = false;

		String shortUrl = screen.getShortUrl();

		if(shortUrl == null) {
			LogUtils.wtf(TAG, "isStarredScreen(): SavedLink doesn't have its short URL!!! " + screen.getTitle());
		}
		else if(starredScreenMap == null) {
			LogUtils.wtf(TAG, "isStarredScreen(): Something wrong in starredScreenMap!!!");
		}
		else if(starredScreenMap.containsKey(shortUrl)) {
			result = true;
		}
		return result;
	}

	/* Getter for starred SavedLink */
	public SavedLink getStarredScreen(int index) {
		SavedLink result = null;
		// An index at or past the end logs and returns null instead of reaching the list.
		if(index >= starredScreenList.size()) {
			LogUtils.wtf(TAG, "getStarredScreen() index out of range error!!!");
			LogUtils.wtf(TAG, "  index: " + index + ", size: " + (starredScreenList.size()));
		}
		else { result = starredScreenList.get(index); }

		return result;
	}

	/* Adds the screen to the starred list and map */
	public boolean appendStarredScreen(SavedLink screen) {
		boolean result = false;

		String shortUrl = screen.getShortUrl();

		if(shortUrl == null) {
			LogUtils.wtf(TAG, "appendStarredScreen(): SavedLink doesn't have its short URL!!! " + screen.getTitle());
		}
		else if(starredScreenMap == null) {
			LogUtils.wtf(TAG, "appendStarredScreen(): Something wrong in starredScreenMap!!!");
		}
		else if(starredScreenMap.containsKey(shortUrl)) {
			LogUtils.wtf(TAG, "deleteStarredScreen(): SavedLink already has the key: " + shortUrl);
		}
		else {
			starredScreenDirty = true;
			starredScreenList.add(screen);
			starredScreenMap.put(shortUrl, screen);
			result = true;
		}

		return result;
	}
	
	
	/* Removes the screen from the starred list and map */
	public boolean deleteStarredScreen(SavedLink screen) {
		boolean result = false;
		SavedLink screenToDelete;
		String shortUrl = screen.getShortUrl();

		if(shortUrl == null) {
			LogUtils.wtf(TAG, "deleteStarredScreen(): SavedLink doesn't have its short URL!!! " + screen.getTitle());
		}
		else if(starredScreenMap == null) {
			LogUtils.wtf(TAG, "deleteStarredScreen(): Something wrong in starredScreenMap!!!");
		}
		else if(!starredScreenMap.containsKey(shortUrl)) {
			LogUtils.wtf(TAG, "deleteStarredScreen(): SavedLinkList doesn't have the key: " + shortUrl);
		}
		else {
			starredScreenDirty = true;
			// The stored map entry, not the argument, is removed from the list, so a different
			// object with the same short URL still deletes the stored one.
			screenToDelete = starredScreenMap.get(shortUrl);
			starredScreenList.remove(screenToDelete);
			starredScreenMap.remove(shortUrl);
			result = true;
		}
		return result;
	}
	
	/* Writes the starred screen list to disk if it has changed */
	public boolean flushStarredScreenList() {
		// Having nothing to write counts as success; a write replaces the whole file with the
		// current list.
		boolean result = true;

		if(starredScreenDirty) {
			File file = this.getScreenListFile();
			ObjectOutputStream outputStream;
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
				outputStream = new ObjectOutputStream(fileOutputStream);
				outputStream.writeObject(starredScreenList);
				outputStream.flush();
				outputStream.close();
				// The flag clears only after the write completes, so a failed flush is tried again
				// on the next call.
				starredScreenDirty = false;
				LogUtils.d(TAG,"flushStarredScreenList(): success!!");
			} catch (FileNotFoundException e) {
				LogUtils.wtf(TAG,"flushStarredScreenList(): FileNotFoundException!! " + e.getMessage());
				result = false;
			} catch (IOException e) {
				LogUtils.wtf(TAG,"flushStarredScreenList(): IOException!! " + e.getMessage());
				result = false;
			} finally {
				// A failed write leaves the file open otherwise.
				IOUtils.closeQuietly(fileOutputStream);
			}
		}

		return result;
	}
	
	public ArrayList<SavedLink> getStarredScreenList() {
		// Returns the live list, so changes made through it bypass the map and the dirty flag.
		return starredScreenList;
	}
	
	/* Methods for Back Stack */
	public void pushToBackStack(SavedLink element) {
		SavedLink preElement;
		try {
			// A link equal to the top entry, judged by SavedLink.equals, is not pushed again, so
			// repeated visits to one screen don't stack up.
			preElement = backStack.peek();
			if(preElement.equals(element)) {
				LogUtils.w(TAG, "Try to push the same element!! Skips to push!");
				return;
			}			
		} catch(EmptyStackException e) {
			//let it empty
		}
		
		backStack.push(element);
	}
	
	public SavedLink popFromBackStack() {
		SavedLink popped = null;
		try {
			// An empty stack gives null instead of an exception.
			popped = backStack.pop();
		} catch(EmptyStackException e) {
			//let it empty
		}
		return popped;
	}
	
	public void clearBackStack() {
		backStack.clear();
	}

	public void clearBrickDetailBackStack() {
		try {
			// Pops the top entry unconditionally, then keeps popping while the popped entry is a
			// "DETAIL" link; the first non-detail entry reached is popped too. For example, a
			// bottom-to-top stack of [LIST, DETAIL, DETAIL] ends empty.
			SavedLink saved = backStack.pop();
			while("DETAIL".equals(saved.getLinkType())) {
				saved = backStack.pop();
			}
		} catch(EmptyStackException e) {
			//let it empty
		}
	}

	@SuppressWarnings("unused")
	private void printDebugBackStack() {
		SavedLink screen;
		if(backStack.size() == 0) LogUtils.d(TAG, "BackStack EMPTY!!!");
		// Logs entries from the bottom of the stack (index 0) up to the top.
		for(int i = 0; i < backStack.size(); i ++) {
			screen = backStack.elementAt(i);
			LogUtils.d(TAG, "BackStack index=" + i + " Type: " + screen.getLinkType() + " URL: " + screen.getShortUrl());
		}
	}


}
