/*
 * Shows a news feed as a title list plus a detail view. TitlesFragment first fills the static
 * NewsAdapter from a serialized cache file, then asks ServerManager for the feed. It parses the
 * returned RSS document with XPath, rewrites the cache and swaps the new items into the adapter on
 * the UI thread. Picking a title shows a NewsViewFragment for that index, either inside the
 * details frame of a dual-pane layout or in a separate NewsViewActivity. Each NewsViewFragment
 * observes the shared adapter and redraws whenever its data changes, so the static m_newsAdapter
 * ties the screens together and must exist before either fragment reads it.
 */
package com.valneno.imvu2go;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NewsActivity extends IMVUFragmentActivity {

    /**
     * Shared by the list and detail fragments; each run of NewsActivity.onCreate replaces it with
     * a new, empty adapter.
     */
    static NewsAdapter m_newsAdapter = null;
    /**
     * Set by refreshNews and cleared once its result arrives.
     */
    static ProgressDialog m_progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!this.isFinishing()) {
            // Created before setContentView, so fragments inflated from the layout find it already
            // set.
            m_newsAdapter = new NewsAdapter(this);
            setContentView(R.layout.news_layout_support);
        }
    }
    

	
	/**
	 * Removes the parent of the given view from its own parent.
	 */
	public void removeAddress(View v) {
		// Assumes v's parent is a View and that view's parent is a ViewGroup; otherwise the casts
		// throw.
		View p = (View) v.getParent();
		ViewGroup pp = (ViewGroup) p.getParent();
		pp.removeView(p);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // The list screen turns the inherited slide-menu flag on, and NewsViewActivity turns it
        // off.
        m_showSlideMenu = true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    /**
     * Single-pane host for one news item. It receives the index through its intent extras, which
     * become the fragment's arguments.
     */
    public static class NewsViewActivity extends IMVUFragmentActivity {
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        if (!this.isFinishing()) {
		        if (NewsActivity.queryDetailsFrame(this)) {
		            // If the layout has a details frame, drop this activity
		            // so the parent can show the dual-pane view.
		            finish();
		            return;
		        }

		        if (savedInstanceState == null) {
		            // During initial setup, plug in the details fragment.
		            NewsViewFragment details = new NewsViewFragment();
		            details.setArguments(getIntent().getExtras());
		            getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
		        }
	        }
		}

	    @Override
	    public void onResume() {
	        super.onResume();
	        m_showSlideMenu = false;
	    }
	}

    /**
     * Shows one item's title, posting time and HTML body. The index comes from its arguments, and
     * a DataSetObserver on the shared adapter redraws it when the feed is reloaded.
     */
    public static class NewsViewFragment extends SherlockFragment {
        private TextView m_posted;
        private TextView m_title;
		WebView m_webView = null;
		DataSetObserver m_observer = null;
		/**
		 * Keeps the adapter the observer was registered on, because m_newsAdapter is static and
		 * may be replaced before onDestroyView unregisters.
		 */
		NewsAdapter m_observed = null;

        /**
         * Create a new instance of NewsViewFragment, initialized to
         * show the news at 'index'.
         */
        public static NewsViewFragment newInstance(int index) {
            NewsViewFragment f = new NewsViewFragment();

            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putInt("index", index);
            f.setArguments(args);

            return f;
        }
        
        @Override
        public void onResume() {
            super.onResume();
            updateNews();
        }

        public int getShownIndex() {
            // Falls back to 0 when no index argument was given. For example, tapping title 3 in
            // single-pane mode puts extra index 3 on the intent, NewsViewActivity passes the
            // extras on as arguments, and this returns 3.
            return getArguments().getInt("index", 0);
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // With no container the fragment has no view, so no observer is registered.
            if (container != null) {
            	View v = inflater.inflate(R.layout.news_detail, null);
                m_webView = (WebView) v.findViewById(R.id.webView);
                m_title = (TextView) v.findViewById(R.id.title);
                m_title.setText("");
                m_posted = (TextView) v.findViewById(R.id.posted);
                m_posted.setText("");
                if (m_newsAdapter == null) {
                    // Restored without the list screen having run: an empty list until it does.
                    m_newsAdapter = new NewsAdapter(getActivity());
                }
                m_observed = m_newsAdapter;
                // onChanged redraws the shown item from the adapter's current data; onInvalidated
                // blanks the web view.
                m_observed.registerDataSetObserver(m_observer = new DataSetObserver() {
        			@Override
        			public void onChanged() {
        		        updateNews();
        			}

					@Override
					public void onInvalidated() {
						if (m_webView != null)
							m_webView.loadData("", "text/plain", null);
					}
                });
                updateNews();
                return v;
            }
            return null;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // m_observer is null when onCreateView returned without a view, so this unregisters
            // only an observer that was actually registered.
            if (m_observer != null) {
                m_observed.unregisterDataSetObserver(m_observer);
                m_observer = null;
            }
        }

        /**
         * Describe the currently-shown news.
         */
        final void updateNews() {
            // When getNews gives null for this index, only the web view is blanked; the title and
            // posted text keep their last values.
            News m = m_newsAdapter.getNews(getShownIndex());
            if (m != null) {
            	// The body is wrapped in a minimal HTML page and loaded against a fixed base URL,
            	// so relative links in it resolve against that site.
            	m_webView.loadDataWithBaseURL("http://www.valneno.com", "<html><body>" + m.m_body + "</body></html>", "text/html", "utf-8", null);
				m_webView.setVisibility(View.VISIBLE);
				if (m.m_date != null) {
					// Shows the date and the time in the device's short date and time formats.
					m_posted.setText(DateFormat.getDateFormat(getActivity()).format(m.m_date) + " " + DateFormat.getTimeFormat(getActivity()).format(m.m_date));
				} else {
					m_posted.setText("");
				}
				m_title.setText(m.m_title);
            } else {
            	m_webView.loadData("", "text/plain", null);
            }
        }
        
        @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        	super.onCreateOptionsMenu(menu, inflater);
        	inflater.inflate(R.menu.news_view_menu, menu);
	    }

		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
			boolean success;
	        // The action bar's home button acts as back.
	        if (item.getItemId() == android.R.id.home) {
	        	getActivity().onBackPressed();
	        	success = true;
	        } else {
	        	success = super.onOptionsItemSelected(item); 
	        }
			return success;
	    }
    }
    
    /**
     * Lists the feed titles and keeps the selected position in mCurCheckPosition across
     * recreation. It shows details either in place or in a new activity, depending on mDualPane.
     */
    public static class TitlesFragment extends SherlockListFragment {
        protected static final String TAG = "IMVU2Go.News.Titles";

        boolean mDualPane;
        int mCurCheckPosition = 0;
        ServerManager m_serverManager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }
        
        @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        	super.onCreateOptionsMenu(menu, inflater);
        	inflater.inflate(R.menu.news_list_menu, menu);
	    }
        
        public void refreshNews() {
            Resources r = getActivity().getResources();
        	// The final true makes the dialog indeterminate.
        	m_progressDialog = ProgressDialog.show(getActivity(),
					   r.getString(R.string.loading_title),
					   r.getString(R.string.news_progress_body),
					   true);
        	m_serverManager.getNews(new ServerManager.ServerResultListener() {
				@Override
				public void receiveResult(Object result, String request) {
					// Only a parsed Document is used; any other result leaves the current list as
					// it is, but the dialog is dismissed either way.
					if ((result != null) && (result instanceof Document)) {
						parseNewsXML((Document) result);
					}
					Util.dismiss(m_progressDialog);
					m_progressDialog = null;
				}
        	});
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            m_serverManager = new ServerManager(getActivity());

            // Cached items from the last successful fetch are shown first, and refreshNews
            // replaces them once the network result is parsed. A missing or unreadable cache
            // leaves the adapter as it was.
            ArrayList<News> m = loadNews();
            if (m != null)
             	m_newsAdapter.setNews(m);
            setListAdapter(m_newsAdapter);
            refreshNews();

            // Check to see if we have a frame in which to embed the details
            // fragment directly in the containing UI.
            mDualPane = queryDetailsFrame(this.getActivity());

            if (savedInstanceState != null) {
                // Restore last state for checked position.
                mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
            }

            // mDualPane and the restored mCurCheckPosition are both set before this point, so the
            // details frame shows the item chosen before recreation.
            if (mDualPane) {
                // In dual-pane mode, the list view highlights the selected item.
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Make sure our UI is in the correct state.
                showDetails(mCurCheckPosition);
            }	
        }

        /**
         * Locale.US matches the English day and month names in RSS pubDate values whatever the
         * device locale is.
         */
        private static String RSS_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
        
        final void parseNewsXML(final Document document) {
	    	SimpleDateFormat sdf = new SimpleDateFormat(RSS_DATE_FORMAT, Locale.US);
			final ArrayList<News> newsFeed = new ArrayList<News>(10);
	    	try {
				XPathFactory xpf = XPathFactory.newInstance();
				XPath xpath = xpf.newXPath();
				
				// Every prefix maps to the same content-module namespace, which is all the
				// content:encoded lookup below needs.
				final NamespaceContext nsContext = new NamespaceContext() {
			        public Iterator getPrefixes(String namespaceURI) {return null;}
			        public String getPrefix(String namespaceURI) {return "context";}
			        public String getNamespaceURI(String prefix) {return "http://purl.org/rss/1.0/modules/content/";}
			    };
			    xpath.setNamespaceContext(nsContext);
			
				String expression = "/rss/channel";
				Node channel =  (Node) xpath.evaluate(expression, document, XPathConstants.NODE);
	
				// now iterate over those nodes
				for(Node i = channel.getFirstChild(); i != null; i = i.getNextSibling())
				{   
					// Only direct children of channel named item become entries; other children of
					// channel are skipped.
					if(i.getNodeName().equals("item")) {
						// Each of these children has a text value and an attribute.
						// I need to know which value I am looking at. I use xpath again
						// to decide which node to select.
						News n = new News();	
						
						expression = "title";
						Node node = (Node) xpath.evaluate(expression, i, XPathConstants.NODE);
		
						// A missing element, or one with no child, leaves the field as an empty
						// string.
						Node textNode = node == null ? null : node.getFirstChild();
						n.m_title = textNode == null ? "" : textNode.getTextContent();
	
						expression = "link";
						node = (Node) xpath.evaluate(expression, i, XPathConstants.NODE);
		
						textNode = node == null ? null : node.getFirstChild();
						n.m_link = textNode == null ? "" : textNode.getTextContent();
	
						expression = "description";
						node = (Node) xpath.evaluate(expression, i, XPathConstants.NODE);
						
						textNode = node == null ? null : node.getFirstChild();
						n.m_teaser = textNode == null ? "" : textNode.getTextContent();
						// The teaser keeps at most the first 80 characters, so a 120-character
						// description is cut to 80 and a 50-character one stays whole.
						if (n.m_teaser.length() > 80) {
							n.m_teaser = n.m_teaser.substring(0, 80);
						}
	
						expression = "content:encoded";
						node = (Node) xpath.evaluate(expression, i, XPathConstants.NODE);
						textNode = node == null ? null : node.getFirstChild();
						// Only the first child's text is taken, so a body split across several
						// child nodes keeps just its first part.
						n.m_body = textNode == null ? "" : textNode.getTextContent();
						
						expression = "pubDate";
						node = (Node) xpath.evaluate(expression, i, XPathConstants.NODE);
	
						textNode = node == null ? null : node.getFirstChild();
						if (textNode != null) {
							// An item whose date doesn't parse is kept without a date.
							try {
								n.m_date = sdf.parse(textNode.getTextContent());
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						// Computed once at parse time from m_date, which can be null here.
						n.m_postedAgo = Util.howLongAgo(n.m_date);
						
						newsFeed.add(n);
					}
				}
				// Skipped when the fragment is no longer attached, because both the cache path and
				// runOnUiThread need the activity.
				if (getActivity() != null) {
					saveNews(newsFeed);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
			     			// The adapter is changed on the UI thread, where list views expect
			     			// their data to change.
			     			m_newsAdapter.setNews(newsFeed);
						}
					});
				}
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			} catch (DOMException e) {
				e.printStackTrace();
			}
        }
 
        
        @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean success;
        	if (item.getItemId() == R.id.refresh) {
	        	refreshNews();
	        	success = true;
	        } else {
	        	success = super.onOptionsItemSelected(item); 
	        }
			return success;
	    }
        
        public File getCacheDir() {
			// The external cache is preferred, and the internal cache is used when external
			// storage gives no directory.
			File d = getActivity().getExternalCacheDir();
			if (d == null)
				d = getActivity().getCacheDir();
			return d;
        }
        
        public void saveNews(ArrayList<News> news) {
            // Writes the whole list with Java serialization to the file news in the cache
            // directory; any failure is ignored and gives the caller no signal.
            File msgFile = new File(getCacheDir().getAbsolutePath() + "/news");
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(msgFile));
                oos.writeObject(news);
            }
            catch (Exception e) { }
            finally {
                try {
                    if (oos != null)
                        oos.close();
                }
                catch (IOException ioe) { }
            }
        }
        
        @SuppressWarnings("unchecked")
		public ArrayList<News> loadNews() {
        	ArrayList<News> result = null;
            File msgFile = new File(getCacheDir().getAbsolutePath() + "/news");
            if (msgFile.exists()) {
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(new FileInputStream(msgFile)) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // Only ArrayList, News, Date and String may be resolved, which are the
                            // classes the cache is written with. Any other class aborts the read
                            // with InvalidClassException.
                            String name = desc.getName();
                            if (!name.equals(ArrayList.class.getName())
                                    && !name.equals(News.class.getName())
                                    && !name.equals(Date.class.getName())
                                    && !name.equals(String.class.getName())) {
                                throw new InvalidClassException(name, "Unexpected class in news cache");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    result = (ArrayList<News>) ois.readObject();
                }
                catch (Exception e) { }
                finally {
                    try {
                        if (ois != null)
                            ois.close();
                    }
                    catch (IOException ioe) { }
                }
            }
            // Null when the file is missing or when any read step failed, including a rejected
            // class.
            return result;
        }
        
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Read back in onActivityCreated to restore the selection.
            outState.putInt("curChoice", mCurCheckPosition);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            showDetails(position);
        }

        /**
         * Helper function to show the details of a selected item, either by
         * displaying a fragment in-place in the current UI, or starting a
         * whole new activity in which it is displayed.
         */
        void showDetails(int index) {
            mCurCheckPosition = index;

            if (mDualPane) {
                // We can display everything in-place with fragments.
                // Have the list highlight this item and show the data.
                getListView().setItemChecked(index, true);

                // Check what fragment is currently shown, replace if needed.
                Fragment f = getFragmentManager().findFragmentById(R.id.details);
                NewsViewFragment details = null;
                // Reuses the shown fragment when it already displays this index, so tapping the
                // current item does not replace it.
                if (f instanceof NewsViewFragment)
                	details = (NewsViewFragment) f;
                if ((details == null) || (details.getShownIndex() != index)) {
                    // Make new fragment to show this selection.
                    details = NewsViewFragment.newInstance(index);

                    // Execute a transaction, replacing any existing fragment
                    // with this one inside the frame.
                    FragmentTransaction ft = this.getFragmentManager().beginTransaction();
                    ft.replace(R.id.details, details);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }

            } else {
                // Otherwise we need to launch a new activity to display
                // the details fragment for the selected item.
                Intent intent = new Intent();
                // The index extra reaches NewsViewFragment as its arguments by way of
                // NewsViewActivity.
                intent.setClass(getActivity(), NewsViewActivity.class);
                intent.putExtra("index", index);
                startActivity(intent);
            }
        }
    }

}
