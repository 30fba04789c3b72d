/*
 * Holds one entry of the file list: display strings, a path, its kind, and UI state used by
 * FileArrayAdapter. That state is the thumbnail bitmap, a loading flag, an enabled flag and the
 * row index last assigned. Items sort by name, ignoring case, and getResourceId maps each kind to
 * the icon shown when no bitmap is set.
 */
package uk.co.elsavel.free;

import android.graphics.Bitmap;

public class FileItem implements Comparable<FileItem> {

	public enum ItemType {
		DIRECTORY,
		EMPTY_DIRECTORY,
		IMAGE,
		IMAGES_DIRECTORY,
		PARENT_DIRECTORY,
		SYSTEM_IMAGES_DIRECTORY
	}
	
	private String name;
	private String data;
	private String date;
	private String path;
	private ItemType itemType;
	private Bitmap bitmap;
	private boolean loading;
	private boolean enabled;
	/**
	 * Set by the adapter on every bind; the loader uses this list position to find the item's row.
	 */
	private int index;
	
	public FileItem(String name, String data, String date, String path, ItemType itemType, boolean enabled) {
		
		this.name = name;
		this.data = data;
		this.date = date;
		this.path = path;
		this.itemType = itemType;
		this.bitmap = null;
		this.loading = false;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}
	
	public ItemType getItemType() {
		return itemType;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
	public int getResourceId() {
		
		// empty_folder is the default and is kept for EMPTY_DIRECTORY and SYSTEM_IMAGES_DIRECTORY,
		// whose cases break without changing it.
		int resourceId = R.drawable.empty_folder;
	
		switch (itemType) {
			case IMAGE:
				resourceId = android.R.drawable.ic_menu_recent_history;
				break;
			case IMAGES_DIRECTORY:
				resourceId = R.drawable.image_folder;
				break;
			case DIRECTORY:
				resourceId = R.drawable.open_folder;
				break;
			case PARENT_DIRECTORY:
				resourceId = R.drawable.parent_folder;
				break;
			case EMPTY_DIRECTORY:
				break;
			case SYSTEM_IMAGES_DIRECTORY:
				break;
			// Every current constant has its own case, so -1 comes back only for a constant
			// without one.
			default:
				resourceId = -1;
				break;
					
		}
	
		return resourceId;
	}
	
    @Override
    public int compareTo(FileItem another) {
            // Throws when this item's name is null; the other item's name is passed to
            // compareToIgnoreCase as it is.
            if(name != null)
                    return name.compareToIgnoreCase(another.getName());
            else
                    throw new IllegalArgumentException();
    }
	
	
}
