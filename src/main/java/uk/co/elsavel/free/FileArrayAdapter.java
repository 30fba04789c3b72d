/*
 * Shows file items as list rows with name, data and date text plus an icon, reusing row views
 * through a ViewHolder stored as the view tag. Disabled items are drawn grey with a faded icon. An
 * image item without a bitmap gets a spinner and starts an ImageLoader task that fetches a
 * 50-pixel thumbnail off the UI thread. When the task finishes, it stores the bitmap on the item
 * and, if that item's row is on screen, calls getView again for the row so the thumbnail replaces
 * the spinner. Each item records its list position so the loader can find its row later.
 */
package uk.co.elsavel.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import uk.co.elsavel.free.FileItem.ItemType;

public class FileArrayAdapter extends ArrayAdapter<FileItem> {

	/**
	 * Thumbnail width and height, in pixels, requested from Utils.downloadBitmap.
	 */
	private static final int DISPLAY_SIZE = 50;
	
	private static final String LOG_TAG = FileArrayAdapter.class.getName();
	
    private Context context;
    private ListView listView;
    /**
     * Layout resource inflated for each new row.
     */
    private int id;
    private List<FileItem> items;
    
    public FileArrayAdapter(Context context, ListView listView, int textViewResourceId, List<FileItem> objects) {
    	super(context, textViewResourceId, objects);
    	
    	this.context = context;
    	this.listView = listView;
    	this.id = textViewResourceId;
    	this.items = objects;
    }
    
    public FileItem getItem(int i) {
    	return items.get(i);
    }
 
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(id, null);       
            holder = new ViewHolder();
           
            holder.fileNameTextView = (TextView) view.findViewById(R.id.file_list_item_file_name);
            holder.fileInformationTextView = (TextView) view.findViewById(R.id.file_list_item_file_information);
            holder.fileDateTextView = (TextView) view.findViewById(R.id.file_list_item_file_date);
            
            holder.imageView = (ImageView) view.findViewById(R.id.file_list_item_icon);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.file_list_item_progress_bar);
            
            // Storing the holder as the tag saves repeated findViewById lookups when the row view
            // is recycled.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        if(isEnabled(position)) {
        	holder.fileNameTextView.setTextColor(Color.WHITE);
        	holder.fileInformationTextView.setTextColor(Color.WHITE);
        	holder.fileDateTextView.setTextColor(Color.WHITE);
        	
        	// Alpha 255 is opaque; the 64 used for disabled rows leaves the icon about a quarter
        	// visible.
        	holder.imageView.setAlpha(255);
        } else {
        	holder.fileNameTextView.setTextColor(Color.GRAY);
        	holder.fileInformationTextView.setTextColor(Color.GRAY);
        	holder.fileDateTextView.setTextColor(Color.GRAY);
        	
        	holder.imageView.setAlpha(64);
        }
        
        FileItem fileItem = items.get(position);
        // The position is stored on every bind; onPostExecute compares it with the visible range
        // to find the row.
        fileItem.setIndex(position);
        if (fileItem != null) {
	        
        	if (fileItem.getBitmap() != null) {
        		holder.progressBar.setVisibility(View.GONE);
        		holder.imageView.setImageBitmap(fileItem.getBitmap());
        		holder.imageView.setVisibility(View.VISIBLE);
        	} else if (fileItem.getItemType() == ItemType.IMAGE) {
				// The loading flag stops a rebind of the same item from starting a second task
				// while one is running; until the task finishes, the row's views are left as they
				// are.
				if (!fileItem.isLoading()) {
	        		holder.imageView.setVisibility(View.GONE);
	        		holder.progressBar.setVisibility(View.VISIBLE);

				    fileItem.setLoading(true);
				    ImageLoader loader = new ImageLoader();
				    // The view is kept so that loadAndScaleImage can reach Resources for the
				    // fallback icon.
				    loader.setView(view);
				    loader.execute(fileItem);

				}
        	} else {
        		holder.progressBar.setVisibility(View.GONE);
        		// Other item types show the drawable chosen by FileItem.getResourceId.
        		holder.imageView.setImageResource(fileItem.getResourceId());
        		holder.imageView.setVisibility(View.VISIBLE);
        	}
        	
        	if (fileItem.getItemType() == ItemType.PARENT_DIRECTORY) {
        		// The parent entry always reads ".." whatever its name.
        		holder.fileNameTextView.setText("..");
        	} else {
        		holder.fileNameTextView.setText(fileItem.getName());
        	}
        	
        	holder.fileInformationTextView.setText(fileItem.getData());
        	holder.fileDateTextView.setText(fileItem.getDate());
        }
        return view;
    }
    
    /**
     * Holds the views of a row in the list view.
     */
    static class ViewHolder {
		TextView fileNameTextView;
		TextView fileInformationTextView;
		TextView fileDateTextView;
		
		ImageView imageView;
		ProgressBar progressBar;
    }
  
    /**
     * Loads the thumbnail of a file item in the background and refreshes its
     * row when done, if it is still visible.
     */
    class ImageLoader extends AsyncTask<FileItem, Void, FileItem> {
    	
    	private Bitmap bitmap = null;
    	private FileItem fileItem;
    	
    	private View view;
    	
    	public void setView(View view) {
    		this.view = view;

    	}
    	
        protected FileItem doInBackground(FileItem... params) {
            fileItem = params[0];
            loadAndScaleImage(fileItem.getPath());
            return fileItem;
        }       
        
        /**
         * Loads and scales the image, falling back to an alert icon.
         * 
         * @param path
         *            the image path
         */
        private void loadAndScaleImage(String path) {
    		bitmap = Utils.downloadBitmap(path, DISPLAY_SIZE, DISPLAY_SIZE);
    		// A null result falls back to the platform alert icon, so the row still gets an image
    		// and loses its spinner.
    		if (bitmap == null) {
    			bitmap = BitmapFactory.decodeResource(view.getResources(), android.R.drawable.ic_dialog_alert);
    		}
        }

        @Override
        protected void onPostExecute(FileItem result) {
            super.onPostExecute(result);
            
            // onPostExecute runs on the UI thread, which is where the item and the list views are
            // touched.
            result.setBitmap(bitmap);
            // The flag is cleared only once the bitmap is attached, so a rebind in between
            // starts no second task.
            result.setLoading(false);
            
			int firstListItemPosition = listView.getFirstVisiblePosition();
			int lastListItemPosition = listView.getLastVisiblePosition();
			
			// If the item is currently shown, redraw its row.
			for (int index = firstListItemPosition; index <= lastListItemPosition; index++) {
				if (fileItem.getIndex() == index) {
					View view = listView.getChildAt(index - firstListItemPosition);
				    Adapter adapter = listView.getAdapter();
				    // The return value is ignored: the existing child is passed as convertView, so
				    // getView rebinds it in place.
				    adapter.getView(index, view, listView);
					break;
				}
			}
        }
        
    }
 
}
