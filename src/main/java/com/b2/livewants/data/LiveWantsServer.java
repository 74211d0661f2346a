/*
 * Wraps the app's REST calls to its server behind one shared instance. Each public method formats
 * a relative action path from the constants below, URL-encoding free text, sends it through the
 * inherited GET, POST, DELETE or image-upload helpers, checks the returned status, and turns the
 * JSON data into domain objects with JsonParser. Results that later screens reuse (the signed-in
 * user, that user's want lists, categories and wants) are written to the shared DataCache, and
 * list and category reads try the cache first. Login, registration and profile saves end in
 * setUser, and methods that dereference getUser(), such as the follow and read-marking calls, need
 * that user set first.
 */
package com.b2.livewants.data;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.b2.livewants.data.queries.PagedResult;
import com.b2.livewants.domain.Category;
import com.b2.livewants.domain.Comment;
import com.b2.livewants.domain.Notification;
import com.b2.livewants.domain.PrivateMessage;
import com.b2.livewants.domain.User;
import com.b2.livewants.domain.Want;
import com.b2.livewants.domain.WantList;
import com.b2.livewants.utils.AppSettings;
import com.b2.livewants.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveWantsServer extends BaseServer {

	/**
	 * Action paths are relative, and positional specifiers such as %1$s place each value by index.
	 * Callers URL-encode free text before formatting.
	 */
	private static final String ACTION_LOGIN_FB_URL = "api/v1/user/login?fbUid=%1$s&fbToken=%2$s&client=%3$s";
	private static final String ACTION_LOGIN_URL = "api/v1/user/login?username=%1$s&password=%2$s&client=%3$s";
	private static final String ACTION_REGISTER_URL = "api/v1/user/register?username=%1$s&password=%2$s&email=%3$s&name=%4$s&hometown=%5$s&client=%6$s";
	private static final String ACTION_LOGOUT_URL = "api/v1/user/logout?";
	private static final String ACTION_GET_USER_URL = "api/v1/user/me";
	private static final String ACTION_GET_USER_WANTLISTS_URL = "api/v1/user/%s/lists?itemsCount=1000";
	private static final String ACTION_GET_CATEGORIES_URL = "api/v1/categories";
	private static final String ACTION_GET_WANTS_URL = "api/v1/wants";
	/**
	 * Templates that start with %s take a want's id or URL, or a message's or notification's, as
	 * their base, so the action is appended to that resource path.
	 */
	private static final String ACTION_VIEW_WANT_URL = "%s/view";
	private static final String ACTION_LIKE_WANT_URL = "%1$s/like?like=%2$s";
	private static final String ACTION_GET_IMAGES_FROM_URL = "api/v1/urls/images?url=%1$s";	
	private static final String ACTION_GET_FOLLOWING = "api/v1/user/%s/following";
	private static final String ACTION_GET_FOLLOWERS = "api/v1/user/%s/followers";
	private static final String ACTION_GET_SUGGESTED = "api/v1/user/me/friends/suggested";
	private static final String ACTION_GET_FB_USER = "api/v1/user/search?fbUid=%1$s";
	private static final String ACTION_FOLLOW_FB_USER = "api/v1/user/follow?fbUid=%1$s";
	private static final String ACTION_UNFOLLOW_FB_USER = "api/v1/user/unfollow?fbUid=%1$s";
	private static final String ACTION_FOLLOW_USER = "api/v1/user/%1$s/follow";
	private static final String ACTION_UNFOLLOW_USER = "api/v1/user/%1$s/unfollow";
	private static final String ACTION_USER_SETTINGS_URL = "api/v1/user/me?username=%1$s&email=%2$s&name=%3$s&hometown=%4$s&birthday=%5$s&website=%6$s&bio=%7$s&gender=%8$s";
	private static final String ACTION_COMMENT_URL = "%1$s/comments?text=%2$s";
	private static final String ACTION_SEND_MESSAGE = "api/v1/pmessages?receivers=%1$s&title=%2$s&text=%3$s";
	private static final String ACTION_READ = "%1$s/read";
	/**
	 * Extends a complete registration URL, passed as the first argument, with the Facebook id and
	 * token, so plain and Facebook registration share one parameter set.
	 */
	private static final String ACTION_REGISTER_FB_URL = "%1$s&fbUid=%2$s&fbToken=%3$s";
	private static final String ACTION_REWANT_URL = "%1$s/rewant?wantListId=%2$s";
	private static final String ACTION_CREATE_WANTLIST_URL = "api/v1/user/me/lists?name=%1$s&categoryId=%2$s";
	private static final String ACTION_EDIT_WANTLIST_URL = "api/v1/lists/%1$s?name=%2$s";
	private static final String ACTION_EDIT_WANT_URL = "%1$s?text=%2$s&finishBy=%3$s&status=%4$s";
	private static final String ACTION_CREATE_WANT_URL = "api/v1/wants?text=%1$s&wantListId=%2$s&finishBy=%3$s&link=%4$s&status=%5$s";
	private static final String ACTION_INVITE_FRIENDS = "api/v1/user/me/friends/invite?emails=%1$s";
	private static final String ACTION_GET_SIGNUP_WANTS = "api/v1/wants/signup";
	private static final String ACTION_GET_SIGNUP_USERS = "api/v1/user/signupusers";
	
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static LiveWantsServer sInstance;
	
	private final static String TAG = LiveWantsServer.class.getSimpleName();
	private final static String CLIENT = "Android";
	/**
	 * Supplies coordinates for new wants and rewants when the location setting is on.
	 */
	private LocationService mLocationService;
	/**
	 * Shared cache of the current user, that user's want lists, categories and wants, consulted
	 * before requests and updated after them.
	 */
	private DataCache mCache;
	
	private LiveWantsServer(Context context) {
		super(context);
		mLocationService = LocationService.getInstance(context);
		mCache = DataCache.getInstance();
	}
	
	/**
	 * Creation happens inside a lock on the class, so two threads calling at once still get one
	 * instance. The context passed on later calls is ignored once the instance exists.
	 */
	public static LiveWantsServer getInstance(Context context) {
		synchronized (LiveWantsServer.class) {
			if (sInstance == null) {
				sInstance = new LiveWantsServer(context);
			}
		}
		return sInstance;
	}
	
	/**
	 * The password is encoded here because getRegisterUrl encodes every other field but expects
	 * the password already encoded.
	 */
	public User register(User user, String password, File pic) throws NoConnectionException, DataFormatException, ServerStatusException {
		String url = getRegisterUrl(user, urlEncode(password));        
		return registerUser(user, url, pic);
	}
	
	/**
	 * The password argument must already be URL-encoded, or null; the client value is always the
	 * Android constant.
	 */
	private String getRegisterUrl(User user, String password) {
		return String.format(ACTION_REGISTER_URL, urlEncode(user.getUsername()), password, urlEncode(user.getEmail()), urlEncode(user.getName()), urlEncode(user.getHometown()), CLIENT);
	}
	
	public User registerFbUser(User user, String password, String fbToken) throws NoConnectionException, DataFormatException, ServerStatusException {
		return registerFbUser(user, password, fbToken, null);
	}
	
	public User registerFbUser(User user, String password, String fbToken, File pic) throws NoConnectionException, DataFormatException, ServerStatusException {
		// The password may be null here and is encoded only when present; the Facebook id and
		// token are appended after the normal registration parameters.
		String url = String.format(ACTION_REGISTER_FB_URL, getRegisterUrl(user, password != null ? urlEncode(password) : null), urlEncode(user.getFbUid()), urlEncode(fbToken));        
		return registerUser(user, url, pic);			
	}
	
	/**
	 * Uses the multipart image upload when a picture is given and a plain POST otherwise. Either
	 * way the status is checked before parsing, the server's data is written into the caller's
	 * User object, and that object becomes the current user.
	 */
	private User registerUser(User user, String action, File pic) throws NoConnectionException, DataFormatException, ServerStatusException {
		JSONObject json;
		if (pic != null) {
			json = uploadImage(action, pic);
		} else {
			json = postRequest(action);
		}
        checkReturnStatus(json);
        JSONObject data = JsonParser.getDataFromJson(json);
        JsonParser.fillUserData(data, user);
        setUser(user);
        return user;
	}

	public User login(String username, String password) throws NoConnectionException, DataFormatException, ServerStatusException {
        String url = String.format(ACTION_LOGIN_URL, urlEncode(username), urlEncode(password), CLIENT);
        return login(url);        
    }
	
	public User loginFb(String fbUserId, String fbToken) throws NoConnectionException, DataFormatException, ServerStatusException {
		String url = String.format(ACTION_LOGIN_FB_URL, urlEncode(fbUserId), urlEncode(fbToken), CLIENT);
        return login(url);                
    }

	/**
	 * Unlike registration, builds a new User from the response rather than filling one passed in;
	 * that user replaces the current one and is cached through setUser.
	 */
	private User login(String url) throws NoConnectionException, DataFormatException, ServerStatusException {
		JSONObject json = postRequest(url);
        
        checkReturnStatus(json);
        
        User u = JsonParser.getUser(JsonParser.getDataFromJson(json), true);
        setUser(u);
        return u;
	}
	
	/**
	 * When a current user exists it is refreshed in place, so references held elsewhere see the
	 * new data; otherwise a fresh User is parsed and made current.
	 */
	public User updateUser() throws NoConnectionException, DataFormatException, ServerStatusException {
		JSONObject json = getRequest(ACTION_GET_USER_URL);
        checkReturnStatus(json);
        User u = getUser();
        if (u != null) {
        	JsonParser.fillUserData(JsonParser.getDataFromJson(json), u);
        } else {
        	u = JsonParser.getUser(JsonParser.getDataFromJson(json));
        	setUser(u);        	
        }
        return u;
	}
	
	/**
	 * Website, bio and gender go through Helper.getString before encoding, and the birthday is
	 * sent as Helper.formatDate output without further encoding.
	 */
	public User saveUser(User user, String password, File pic) throws NoConnectionException, DataFormatException, ServerStatusException {
		String url = String.format(ACTION_USER_SETTINGS_URL, urlEncode(user.getUsername()), urlEncode(user.getEmail()), urlEncode(user.getName()), 
				urlEncode(user.getHometown()), Helper.formatDate(user.getBirthday()), 
				urlEncode(Helper.getString(user.getWebsite())), urlEncode(Helper.getString(user.getBio())),
				urlEncode(Helper.getString(user.getGender())));
		// A null or empty password leaves the parameter out; a given one is trimmed before
		// encoding, so " secret " is sent as "secret".
		if (password != null && password.length() > 0) {
			url += "&password=" + urlEncode(password.trim());
		}
		FacebookClient fb = FacebookClient.getInstance(getContext());
		// Facebook credentials are attached only if the user has a non-empty Facebook id and the
		// Facebook client is authorized, so the token sent is the client's current one.
		if (user.getFbUid() != null && user.getFbUid().length() > 0 && fb.isAuthorized()) {
			url += String.format("&fbUid=%1$s&fbToken=%2$s", urlEncode(user.getFbUid()), urlEncode(fb.getToken()));
		}		
		JSONObject json;
		if (pic != null) {
			json = uploadImage(url, pic);
		} else {
			json = postRequest(url);
		}
		checkReturnStatus(json);
		
		// fillUserData returns the user it filled, which becomes the current user and is cached.
		User u = JsonParser.fillUserData(JsonParser.getDataFromJson(json), user);
		setUser(u);
		return u;
	}
	
	/**
	 * The finally block clears local state even when the request or the status check throws, so
	 * the user is signed out locally either way while the exception still reaches the caller.
	 */
	public void logout() throws NoConnectionException, DataFormatException, ServerStatusException {
		try {
			JSONObject json = postRequest(String.format(ACTION_LOGOUT_URL, getUser().getToken()));		
	    	checkReturnStatus(json);			
		} finally {
			// Reads the user again because the block runs on both paths; nothing is removed when
			// no user is set.
			User u = getUser();
			if (u != null) {
				mCache.removeUser(u.getId());
				setUser(null);
			}
		}		
	}

	/**
	 * Every change of current user passes through here. A null user clears the base user without
	 * touching the cache, so logout removes the cached user itself before calling this.
	 */
	@Override
	public void setUser(User user) {
		super.setUser(user);
		if (user != null) {
			mCache.addUser(user);
		}
	}
	
	/**
	 * Synchronized so that concurrent callers on a cold cache don't both fetch; the second caller
	 * waits and then finds the lists stored. A non-null empty list from the cache is returned as
	 * is.
	 */
	public synchronized List<WantList> getMyWantLists() throws NoConnectionException, DataFormatException, ServerStatusException {
		List<WantList> l = mCache.getUserLists();
    	if (l == null) {    		
    		l = getUserWantLists(getUser());
    		mCache.setUserLists(l);
    	}
    	return l;
	}
	
	/**
	 * Linear search over the cached or freshly loaded lists; returns null when no id matches.
	 */
	public WantList getMyWantList(String id) throws NoConnectionException, DataFormatException, ServerStatusException {
		for (WantList list : getMyWantLists()) {
			if (list.getId().equals(id)) {
				return list;
			}
		}
		return null;	    			
	}
	
	/**
	 * Categories are fetched only when the cached map is missing or empty, and the method is
	 * synchronized so one fetch fills the cache for all waiting callers.
	 */
	public synchronized HashMap<String, Category> getCategoriesMap() throws NoConnectionException, DataFormatException, ServerStatusException {
		HashMap<String, Category> c = mCache.getCategoriesMap();
		if (c == null || c.size() == 0) {
			JSONObject ret = getRequest(ACTION_GET_CATEGORIES_URL);
			checkReturnStatus(ret);
			JSONArray catarr = JsonParser.getDataArrayFromJson(ret);    		
			c = JsonParser.getCategories(catarr);
			mCache.setCategories(c);
		}
    	return c;
	}
	
	/**
	 * When the cached list is missing or empty this loads through getCategoriesMap, then reads the
	 * list from the cache again rather than using the map it returns.
	 */
	public List<Category> getCategories() throws NoConnectionException, DataFormatException, ServerStatusException {
		List<Category> cl = mCache.getCategoriesList();
		if (cl == null || cl.size() == 0) {			
			getCategoriesMap();
		}
		return mCache.getCategoriesList();
	}
	
	/**
	 * Only the current user's lists are cached: for that user a non-empty cached list skips the
	 * request and a fetched one is stored, while lists of any other user are fetched on every
	 * call.
	 */
	public List<WantList> getUserWantLists(User u) throws NoConnectionException, DataFormatException, ServerStatusException {
    	List<WantList> l;
    	if (u.equals(getUser())) {    		
    		l = mCache.getUserLists();    		
    		if (l != null && l.size() > 0) {
    			return l;
    		}
    	}
    	JSONObject ret = getRequest(String.format(ACTION_GET_USER_WANTLISTS_URL, u.getId()));
		checkReturnStatus(ret);
		JSONArray listArray = JsonParser.getDataArrayFromJson(ret);    		
		// The categories map lets the parser attach Category objects to each parsed list.
		l = JsonParser.getWantlistsFromJson(listArray, getCategoriesMap(), u);
		if (u.equals(getUser())) {
			mCache.setUserLists(l);
		}
		return l;
    }

    public WantList saveOrCreateWantList(WantList wl) throws NoConnectionException, DataFormatException, ServerStatusException {
    	// A null or empty id means the list is new. Creation sends the name and category id;
    	// editing sends only the name to the list's own path.
    	boolean create = wl.getId() == null || wl.getId().length() == 0;
    	String url;
    	if (create) {
    		url = String.format(ACTION_CREATE_WANTLIST_URL, urlEncode(wl.getName()), wl.getCategory().getId());
    	} else {
    		url = String.format(ACTION_EDIT_WANTLIST_URL, wl.getId(), urlEncode(wl.getName()));
    	}
    	JSONObject ret = postRequest(url);
    	// Both 200 and 201 are accepted, since the same method creates and edits.
    	checkReturnStatus(ret, HttpStatus.SC_OK, HttpStatus.SC_CREATED);
    	WantList list = JsonParser.fillWantlist(JsonParser.getDataFromJson(ret), wl, getCategoriesMap(), getUser());
    	// A created list is added to the user's cached lists; a saved one is already there.
    	if (create) {
    		mCache.addUserList(list);
    	}
    	return list;
    }
    
    /**
     * Editing sends text, finish date and status to the want's own path. Creating also sends the
     * list id, link, location and tagged users.
     */
    public Want saveOrCreateWant(Want want, File pic) throws NoConnectionException, DataFormatException, ServerStatusException {
    	String id = want.getId();
    	String url;
    	String text = urlEncode(want.getText());    	
    	if (id != null && id.length() > 0) {
    		url = String.format(ACTION_EDIT_WANT_URL, id, text, Helper.formatDate(want.getFinishBy()), urlEncode(want.getStatus().toString()));    		
    	} else {
    		// Location is looked up only for new wants and only when the setting allows it. A
    		// lookup failure is logged and the want is sent without fresh coordinates.
    		if (AppSettings.getInstance(getContext()).useLocation()) {
	    		try {
	    			Location loc = mLocationService.getLocation();
	    			want.setLatitude(loc.getLatitude());
	    			want.setLongitude(loc.getLongitude());
	    		} catch (NoLocationException e) {
	    			Log.w(TAG, "Could not get the location for a rewant", e);
	    		}
    		}
	    	// A null link is sent as an empty value rather than encoded.
	    	url = String.format(ACTION_CREATE_WANT_URL, text,
	    			want.getWantList().getId(), Helper.formatDate(want.getFinishBy()), (want.getLink() != null ? urlEncode(want.getLink()) : ""), urlEncode(want.getStatus().toString()));
	    	// Coordinates are added whenever the want has a location, including one set on it
	    	// before this call.
	    	if (want.hasLocation()) {
	    		url += String.format("&latitude=%1$s&longitude=%2$s", want.getLatitude(), want.getLongitude());
	    	}
	    	// Tagged users are sent as comma-joined ids, for example users 7 and 12 give
	    	// "&tags=7,12"; no tags parameter is added for a null or empty list.
	    	List<User> tu = want.getTaggedUsers();
	    	if (tu != null && tu.size() > 0) {
	    		StringBuilder tags = new StringBuilder();
	    		for (int i = 0; i < tu.size(); i++) {
	    			if (i > 0) {
	    				tags.append(',');
	    			}
	    			tags.append(tu.get(i).getId());
	    		}
	    		url += "&tags=" + tags.toString();	    		
	    	}
    	}
    	JSONObject json;
		if (pic != null) {
			json = uploadImage(url, pic);
		} else {
			json = postRequest(url);
		}
    	// Both 200 and 201 are accepted; the response is parsed into the same Want object the
    	// caller passed in, which is then cached.
    	checkReturnStatus(json, HttpStatus.SC_OK, HttpStatus.SC_CREATED);
    	JsonParser.fillWant(JsonParser.getDataFromJson(json), want, getCategoriesMap());
		mCache.addWant(want);
		return want;
    }
    
    /**
     * Coordinates are read fresh on each call and appended only to the URL; they are not stored on
     * either want.
     */
    public Want rewant(Want w, WantList wl) throws NoConnectionException, DataFormatException, ServerStatusException {
    	String url = String.format(ACTION_REWANT_URL, w.getUrl(), wl.getId());
    	if (AppSettings.getInstance(getContext()).useLocation()) {
    		try {
    			Location loc = mLocationService.getLocation();
    			url += String.format("&latitude=%1$s&longitude=%2$s", loc.getLatitude(), loc.getLongitude());
    		} catch (NoLocationException e) {
    			Log.w(TAG, "Could not get the location for a rewant", e);
    		}
    	}
    	JSONObject ret = postRequest(url);
    	// Only 201 counts as success here.
    	checkReturnStatus(ret, HttpStatus.SC_CREATED);
    	// The rewant is a new Want parsed from the response, separate from the original.
    	Want rw = JsonParser.getWantFromJson(JsonParser.getDataFromJson(ret), getCategoriesMap());
    	mCache.addWant(rw);
    	// The original's rewanter list is changed locally only when its details were loaded, so no
    	// second request is needed.
    	if (w.hasDetailsLoaded()) {
    		w.getRewantedBy().add(getUser());
    	}
    	return rw;
    }
    
    /**
     * The cache entry is removed only after the status check passes, so a failed delete leaves the
     * cached want in place.
     */
    public void deleteWant(Want w) throws NoConnectionException, DataFormatException, ServerStatusException {
    	JSONObject ret = deleteRequest(w.getUrl());
    	checkReturnStatus(ret);
    	mCache.removeWant(w.getId());
    }
    
    /**
     * Loads the full detail of a want into the same object and marks it loaded, which likeWant and
     * rewant check before editing its liker and rewanter lists.
     */
    public Want getWant(Want w) throws ServerStatusException, DataFormatException, NoConnectionException {
    	JSONObject json = getRequest(w.getUrl());
    	checkReturnStatus(json);
		JsonParser.fillWantDetail(JsonParser.getDataFromJson(json), w, getCategoriesMap());
    	w.setHasDetailsLoaded(true);
		mCache.addWant(w);
		return w;
    }
    
    public List<Want> getWants() throws NoConnectionException, DataFormatException, ServerStatusException {
    	// Asks for page 1 with -1 as results per page and returns only the result list, dropping
    	// the paging data.
    	return getWants(1, -1).getResult();
    }
  
    public PagedResult<Want> getWants(int page, int resultsPerPage) throws NoConnectionException, DataFormatException, ServerStatusException {
    	return getWants(ACTION_GET_WANTS_URL, page, resultsPerPage);
    }
    
    public List<Want> getWants(String query, double latitude, double longitude, float distance) throws NoConnectionException, DataFormatException, ServerStatusException {
    	// Requests page 0 and keeps only the result list.
    	return getWants(query, latitude, longitude, distance, 0).getResult();
    }
    
    /**
     * Builds optional query parameters; for example query "bike", latitude 52.5, longitude 13.4
     * and distance 10 give "api/v1/wants?query=bike&latitude=52.5&longitude=13.4&distance=10.0".
     */
    public PagedResult<Want> getWants(String query, double latitude, double longitude, float distance, int page) throws NoConnectionException, DataFormatException, ServerStatusException {
    	StringBuffer paras = new StringBuffer("?");
    	if (query != null && query.length() > 0) {
    		paras.append("query="); 
    		paras.append(urlEncode(query));
    		paras.append("&");
    	}
    	// A latitude of exactly 0 means no location filter, and then longitude and distance are
    	// not sent either.
    	if (latitude != 0) {
    		paras.append("latitude=");
    		paras.append(latitude);
    		paras.append("&");
    		paras.append("longitude=");
    		paras.append(longitude);
    		paras.append("&");
    		paras.append("distance=");
    		paras.append(distance);    		
    	}
    	// A buffer of length 1 holds only the "?", so the bare wants path is used when no filter
    	// was added.
    	return getWants(paras.length() > 1 ? ACTION_GET_WANTS_URL + paras.toString() : ACTION_GET_WANTS_URL, page, -1);
    }
    
    /**
     * Each parsed want is cached before the paging data is read from the full response.
     */
    private PagedResult<Want> getWants(String url, int page, int resultsPerPage) throws NoConnectionException, DataFormatException, ServerStatusException {    	
    	JSONObject json = getPagedRequest(url, page, resultsPerPage);
    	checkReturnStatus(json);
		JSONArray data = JsonParser.getDataArrayFromJson(json);
		List<Want> wants = JsonParser.getWantsFromJson(data, getCategoriesMap());
		for (Want w : wants) {
			mCache.addWant(w);
		}
		return JsonParser.getPagingData(json, wants);
    }
    
    public Want incrementWantViews(Want w) throws NoConnectionException, DataFormatException, ServerStatusException {
	   	// Built from the want's id, not its URL.
	   	String url = String.format(ACTION_VIEW_WANT_URL, w.getId());
	   	JSONObject ret = postRequest(url);
	   	checkReturnStatus(ret);
	   	// The server's reply refreshes the want's fields, such as its counters, before it is
	   	// cached again.
	   	Want want = JsonParser.fillWant(JsonParser.getDataFromJson(ret), w, getCategoriesMap());
	   	mCache.addWant(want);
	   	return want;
    }
    
    public Want likeWant(Want w, boolean like) throws NoConnectionException, DataFormatException, ServerStatusException {
    	// The boolean is formatted as "true" or "false" in the query.
    	String url = String.format(ACTION_LIKE_WANT_URL, w.getId(), like);
    	JSONObject ret = postRequest(url);
    	checkReturnStatus(ret);
    	Want want = JsonParser.fillWant(JsonParser.getDataFromJson(ret), w, getCategoriesMap());
	   	mCache.addWant(want);
	   	// The liker list is adjusted locally only when details are loaded; adding on like and
	   	// removing on unlike keeps it in step with the server without another request.
	   	if (want.hasDetailsLoaded()) {
	   		if (like) {
	   			want.getLikedBy().add(getUser());
	   		} else {
	   			want.getLikedBy().remove(getUser());
	   		}
    	}
    	return want;
    }
    
    public Comment saveComment(Want w, Comment c) throws NoConnectionException, DataFormatException, ServerStatusException {
    	String url = String.format(ACTION_COMMENT_URL, w.getUrl(), urlEncode(c.getText()));
    	JSONObject ret = postRequest(url);
    	// Only 201 counts as success.
    	checkReturnStatus(ret, HttpStatus.SC_CREATED);
    	JsonParser.fillComment(JsonParser.getDataFromJson(ret), c);
    	// The count is set from the list size, so a want showing 3 comments shows 4 after this.
    	w.getComments().add(c);
    	w.setCommentsCount(w.getComments().size());
    	return c;
    }
    
    public PrivateMessage sendMessage(PrivateMessage msg) throws NoConnectionException, DataFormatException, ServerStatusException {
    	// Receivers are sent as comma-joined ids, for example users 5 and 9 give "5,9".
    	boolean first = true;
    	StringBuilder sb = new StringBuilder();
    	for (User u : msg.getReceivers()) {
    		if (!first) {
    			sb.append(',');
    		}
    		sb.append(u.getId());
    		first = false;
    	}
    	String url = String.format(ACTION_SEND_MESSAGE, sb.toString(), urlEncode(msg.getTitle()), urlEncode(msg.getText()));
    	// The thread id is added only when it is non-empty, and it is not URL-encoded.
    	if (msg.getThreadId() != null && msg.getThreadId().length() > 0) {
    		url += "&threadId=" + msg.getThreadId(); 
    	}
    	JSONObject ret = postRequest(url);
    	checkReturnStatus(ret, HttpStatus.SC_CREATED);
    	return JsonParser.fillMessageData(msg, JsonParser.getDataFromJson(ret));
    }
    
    public PrivateMessage setMessageRead(PrivateMessage msg) throws NoConnectionException, DataFormatException, ServerStatusException {
    	// Only an unread message triggers a request; the local flag and the user's unread counter
    	// change only after the status check passes.
    	if (msg.isUnread()) {
    		JSONObject ret = postRequest(String.format(ACTION_READ, msg.getId()));
    		checkReturnStatus(ret);
    		msg.setUnread(false);
    		User u = getUser();
    		u.setUnreadMessagesCount(u.getUnreadMessagesCount() - 1);
    	}
    	return msg;
    }
    
    public Notification setNotificationRead(Notification n) throws NoConnectionException, DataFormatException, ServerStatusException {
    	// Uses the notification's URL as base, where messages use their id; the user's
    	// notification count drops by one after success.
    	if (n.isUnread()) {
    		JSONObject ret = postRequest(String.format(ACTION_READ, n.getUrl()));
    		checkReturnStatus(ret);
    		n.setUnread(false);
    		User u = getUser();
    		u.setNotificationsCount(u.getNotificationsCount() - 1);
    	}
    	return n;
    }
        
	public List<String> getImagesFromUrl(String q) throws NoConnectionException, DataFormatException, ServerStatusException {
		String u = getRequestUrl(String.format(ACTION_GET_IMAGES_FROM_URL, urlEncode(q)));
        JSONObject ret = getRequest(u); 
        checkReturnStatus(ret);
        List<String> l = new ArrayList<String>();
        JSONArray arr = JsonParser.getDataArrayFromJson(ret);
        // Every array entry must be a string; a single other entry ends the whole call with a
        // DataFormatException holding the array text.
        for (int i = 0; i < arr.length(); i++) {
        	try {
				l.add(arr.getString(i));
			} catch (JSONException e) {
				throw new DataFormatException("Could not get String from JSON", arr.toString(), e);
			}
        }
		return l;
	}

	public void followUser(User u) throws NoConnectionException, DataFormatException, ServerStatusException {
		String action = String.format(ACTION_FOLLOW_USER, u.getId());
		followUser(action, true);
		// The user's following flag is set only after the request succeeds, since followUser
		// throws first on failure.
		u.setFollowing(true);
	}
	
	public void unfollowUser(User u) throws NoConnectionException, DataFormatException, ServerStatusException {
		String action = String.format(ACTION_UNFOLLOW_USER, u.getId());
		followUser(action, false);
		u.setFollowing(false);
	}
	
	/**
	 * The Facebook variants adjust only the current user's following count, as no User object is
	 * passed in.
	 */
	public void followFbUser(String fbUid) throws NoConnectionException, DataFormatException, ServerStatusException {
		String action = String.format(ACTION_FOLLOW_FB_USER, fbUid);
		followUser(action, true);
	}
	
	public void unfollowFbUser(String fbUid) throws NoConnectionException, DataFormatException, ServerStatusException {
		String action = String.format(ACTION_UNFOLLOW_FB_USER, fbUid);
		followUser(action, false);
	}
	
	/**
	 * The current user's following count is adjusted locally by one instead of being fetched
	 * again, so 10 becomes 11 on follow and 9 on unfollow.
	 */
	private void followUser(String action, boolean follow) throws NoConnectionException, DataFormatException, ServerStatusException {
		JSONObject ret = postRequest(action);
		checkReturnStatus(ret);
		User u = getUser();
		int following = u.getFollowingCount();
		if (follow) {
			following++;
		} else {
			following--;
		}
		u.setFollowingCount(following);
	}
	
	public void inviteFriends(List<String> emails) throws NoConnectionException, DataFormatException, ServerStatusException {
		// Emails are joined with commas and URL-encoded, so a plus sign stays a plus sign.
		String action = String.format(ACTION_INVITE_FRIENDS, urlEncode(Helper.joinStrings(emails, ",")));
		JSONObject ret = postRequest(action);
		checkReturnStatus(ret);
	}
	
	public List<User> getFollowingUsers() throws NoConnectionException, DataFormatException, ServerStatusException {
		// Lists whom the current user follows, using the same request as for any other user.
		return getFollowingUsesrs(getUser());
	}
	
	public List<User> getFollowingUsesrs(User u) throws NoConnectionException, DataFormatException, ServerStatusException {
		return getRelatedUsesrs(u, ACTION_GET_FOLLOWING);
	}
	
	public List<User> getFollowers() throws NoConnectionException, DataFormatException, ServerStatusException {
		return getFollowers(getUser());
	}
	
	public List<User> getFollowers(User u) throws NoConnectionException, DataFormatException, ServerStatusException {
		return getRelatedUsesrs(u, ACTION_GET_FOLLOWERS);
	}
	
	/**
	 * The template's %s receives the user's id; the result is not cached.
	 */
	private List<User> getRelatedUsesrs(User u, String url) throws NoConnectionException, DataFormatException, ServerStatusException {
		JSONObject ret = getRequest(String.format(url, u.getId()));
		checkReturnStatus(ret);
		JSONArray arr = JsonParser.getDataArrayFromJson(ret);
		return JsonParser.getUsers(arr);
	}
	
	/**
	 * Parses the suggested users from the response without caching them.
	 */
	public List<User> getSuggestedFriends() throws NoConnectionException, DataFormatException, ServerStatusException {
		JSONObject ret = getRequest(ACTION_GET_SUGGESTED);
		checkReturnStatus(ret);
		return JsonParser.getUsers(JsonParser.getDataArrayFromJson(ret));
	}
	
	/**
	 * Returns the first user of the search result, or null when the result is null or empty; a
	 * found user is added to the shared cache.
	 */
	public User findFbUser(String fbUid) throws ServerStatusException, DataFormatException, NoConnectionException {
		JSONObject ret = getRequest(String.format(ACTION_GET_FB_USER, fbUid));
		checkReturnStatus(ret);
		List<User> l = JsonParser.getUsers(JsonParser.getDataArrayFromJson(ret));
		if (l != null && l.size() > 0) {
			User u = l.get(0);
			DataCache.getInstance().addUser(u);
			return u; 
		}
		return null;
	}
	
	/**
	 * Unlike the other want loaders, these wants are not added to the cache.
	 */
	public List<Want> getSignupWants() throws DataFormatException, NoConnectionException, ServerStatusException {
		JSONObject ret = getRequest(ACTION_GET_SIGNUP_WANTS);
		checkReturnStatus(ret);
		return JsonParser.getWantsFromJson(JsonParser.getDataArrayFromJson(ret), getCategoriesMap());		
	}
	
	/**
	 * Parses the returned users without caching them.
	 */
	public List<User> getSignupUsers() throws NoConnectionException, DataFormatException, ServerStatusException {
		JSONObject ret = getRequest(ACTION_GET_SIGNUP_USERS);
		checkReturnStatus(ret);
		return JsonParser.getUsers(JsonParser.getDataArrayFromJson(ret));		
	}	
}
