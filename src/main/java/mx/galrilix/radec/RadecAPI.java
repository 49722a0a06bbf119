/*
 * Gathers the app's remote requests and its local cart, favorites and session data behind one
 * object. Each request builds a fresh service class with the stored context and handler, adds only
 * the parameters that were given and starts it, so results reach the handler rather than being
 * returned. The cart and favorites are JSON arrays kept in files named by string resources; every
 * change reads the whole file, edits the array and writes it back, and products are matched by
 * their "sap_code" without regard to case. Session values are read from the "Radec Preferences"
 * store.
 */
package mx.galrilix.radec;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import mx.galrilix.radec.managers.FileManager;
import mx.galrilix.radec.services.AcountlessService;
import mx.galrilix.radec.services.CarFilterService;
import mx.galrilix.radec.services.CartService;
import mx.galrilix.radec.services.DirectoriesService;
import mx.galrilix.radec.services.LoginService;
import mx.galrilix.radec.services.OrderDetailService;
import mx.galrilix.radec.services.OrdersService;
import mx.galrilix.radec.services.ProductsService;
import mx.galrilix.radec.services.PromotionsService;
import mx.galrilix.radec.services.RadecServiceHandler;
import mx.galrilix.radec.services.RelatedProductsService;
import mx.galrilix.radec.services.SectorsService;
import mx.galrilix.radec.services.ToastService;
import mx.galrilix.radec.services.UpdateUserInfoService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadecAPI {

	private Context mContext;
	/**
	 * Passed to every service this class creates.
	 */
	private RadecServiceHandler mHandler;

	public RadecAPI(Context context,RadecServiceHandler handler) {
		this.mContext = context;
		this.mHandler= handler;
	}

	/**
	 * Requests every sector with no filter and without the new-products flag.
	 */
	public void getSectors(){
		getSectors(null,null,null,null,false);
	}
	
	public void getProducts(String familyCode,String brand,String model,String year,int page,boolean news){
		getProducts(familyCode, brand, model, year, page, news, false);
	}
	
	/**
	 * Filters that are null are left out, a year of "-1" means any year, a page of zero or less
	 * sends no pagination, and news adds newproducts=1. For example familyCode "F1", year "-1",
	 * page 2 and news false send only familycode=F1 and pagination=2.
	 */
	public void getProducts(String familyCode,String brand,String model,String year,int page,boolean news,boolean pricing){
		ProductsService p = new ProductsService(mContext,mHandler, pricing);
		if(familyCode!=null)
			p.addParams("familycode", familyCode);
		if(model!=null)
			p.addParams("model", model);
		if(brand!=null)
			p.addParams("brand", brand);
		if(year!=null && !"-1".equals(year))
			p.addParams("year", year);
		if(page>0)
			p.addParams("pagination", page+"");
		if(news)
			p.addParams("newproducts", "1");
		p.getProducts();
	}
	
	
	public void searchProducts(String keyword,String familyCode,String brand,String model,String year,int page,boolean news){
		searchProducts(keyword, familyCode, brand, model, year, page, news, false);
	}
	
	/**
	 * Builds the same parameters as getProducts plus the keyword, then starts a search instead of
	 * a plain listing.
	 */
	public void searchProducts(String keyword,String familyCode,String brand,String model,String year,int page,boolean news,boolean pricing){
		ProductsService p = new ProductsService(mContext,mHandler, pricing);
		if(keyword!=null)
			p.addParams("keyword", keyword);
		if(familyCode!=null)
			p.addParams("familycode", familyCode);
		if(model!=null)
			p.addParams("model", model);
		if(brand!=null)
			p.addParams("brand", brand);
		if(year!=null && !"-1".equals(year))
			p.addParams("year", year);
		if(page>0)
			p.addParams("pagination", page+"");
		if(news)
			p.addParams("newproducts", "1");
		p.searchProducts();
	}
	
	public void login(String username,String password){
		
		// Only login checks connectivity; when there is none a toast is shown and no request is
		// made.
		if (hasInternet())
			new LoginService(mContext,mHandler).attempt(username, password);
		else
			new ToastService(mContext).sendToast("No cuenta con conexión a internet");
	}
	
	public void getOrders(){
		new OrdersService(mContext,mHandler).getOrders();
	}
	
	public void getOrders(String filter){
		new OrdersService(mContext,mHandler).getOrders(filter);
	}
	
	public void getOrder(String id){
		new OrderDetailService(mContext,mHandler).getOrder(id);
	}
	
	public void acountless(){
		new AcountlessService(mContext, mHandler).getInfo();
	}
	
	public void getCarFilters(){
		new CarFilterService(mContext, mHandler).getCarFilters();
	}
	
	public void getDirecotries(){
		new DirectoriesService(mContext, mHandler).getDirectories();
	}
	
	public void getPromotions(){
		new PromotionsService(mContext, mHandler).getPromotions();
	}
	
	public void getRelatedProducts(JSONObject product){
		new RelatedProductsService(mContext, product, mHandler, true).getRelatedProducts();
	}
	
	/**
	 * Adds one unit, or raises an existing entry by one.
	 */
	public boolean addToCart(JSONObject product){
		return addToCart(product,1);
	}
	
	/**
	 * Sets the quantity outright, unlike addToCart, which adds to it. A product not yet in the
	 * cart is given the quantity and appended, which also writes the key into the caller's object.
	 * A JSON error returns false without writing.
	 */
	public boolean modifyProductCartQuantity(JSONObject product,int quantity){
		String file = mContext.getString(R.string.cart_file);
		JSONArray cart = getCart();
		
		try{
			int linked = locateProductPosition(cart,product);
			if (linked>-1){
				cart.getJSONObject(linked).put("cart_quantity", quantity);
			}else{
				product.put("cart_quantity", quantity);
				cart.put(product);
			}
			return FileManager.writeToFile(mContext, file, cart.toString());
		}catch(JSONException e){
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean removeFromCart(JSONObject product){
		String file = mContext.getString(R.string.cart_file);
		JSONArray current = getCart();
		int linked = locateProductPosition(current, product);
		// When the product isn't found the unchanged cart is still written back.
		JSONArray updated = (linked>-1) ? removeItemOnPosition(current,linked) : current;
		return FileManager.writeToFile(mContext, file, updated.toString());
	}
	
	
	public boolean addToFavorites (JSONObject product){
		
		String file =  mContext.getString(R.string.favorites_file);
		JSONArray favorites = getFavorites();
		
		if (favorites==null)
			favorites = new JSONArray();
		
		// A product whose sap_code is already present isn't added again, but the file is rewritten
		// either way.
		int linked = locateProductPosition(favorites,product);
		if (linked==-1)
			favorites.put(product);
		
		return FileManager.writeToFile(mContext, file, favorites.toString());
		
	}
	
	public boolean removeFavorite(JSONObject product){
		String file = mContext.getString(R.string.favorites_file);
		JSONArray current = getFavorites();
		int linked = locateProductPosition(current, product);
		JSONArray updated = (linked>-1) ? removeItemOnPosition(current,linked) : current;
		return FileManager.writeToFile(mContext, file, updated.toString());
	}
	
	/**
	 * Reads the favorites file again on every call.
	 */
	public boolean isFavorite(JSONObject product){
		return locateProductPosition(getFavorites(),product)>-1;
	}
	
	/**
	 * An existing entry's quantity is increased: 2 already in the cart plus a quantity of 3 stores
	 * 5. A new product is appended with the given quantity.
	 */
	public boolean addToCart(JSONObject product,int quantity){
		String file = mContext.getString(R.string.cart_file);
		JSONArray cart = getCart();
	
		try{
			int linked = locateProductPosition(cart,product);
			if (linked>-1){
				cart.getJSONObject(linked).put("cart_quantity", cart.getJSONObject(linked).getInt("cart_quantity")+quantity);
			}else{
				product.put("cart_quantity", quantity);
				cart.put(product);
			}

			return FileManager.writeToFile(mContext, file, cart.toString());
				
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	public JSONArray getCart(){
		String file = mContext.getString(R.string.cart_file);
		JSONArray cart = null;
		String data = FileManager.readFromFile(mContext, file);
		// A missing file reads as an empty cart.
		if(data == null){
			return new JSONArray();
		}else{
			try {
				cart = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cart;
	}
	
	/**
	 * Both a missing file and content that isn't a JSON array give an empty array, so callers
	 * always get an array.
	 */
	public JSONArray getFavorites (){
		String file = mContext.getString(R.string.favorites_file);
		JSONArray favorites = null;
		String data = FileManager.readFromFile(mContext, file);
		
		if(data != null){
			try {
				favorites = new JSONArray(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (favorites==null)
			return new JSONArray();
		
		return favorites;
	}
	
	/**
	 * Scans from the start and returns the first index whose sap_code equals the product's
	 * ignoring case, so "ab12" matches "AB12", or -1 if none does. An entry without a sap_code is
	 * skipped; if the product itself has none, every comparison throws and the result is -1.
	 */
	public int locateProductPosition(JSONArray cart,JSONObject product){
		for(int i = 0; i < cart.length(); i++){
			
			try {
				if(cart.getJSONObject(i).getString("sap_code").equalsIgnoreCase(product.getString("sap_code"))){
					return i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	
	
	/**
	 * Copies every entry except the one at position into a new array; entries that aren't JSON
	 * objects are dropped too.
	 */
	private JSONArray removeItemOnPosition(JSONArray source,int position){
		
		JSONArray destination = new JSONArray(); 
		
		for(int i=0;i<source.length();i++){
			if (position!=i)
				try {
					destination.put(source.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		
		return destination;
	}
	
	public void getSectors(String sector,String brand,String family,String model,boolean news){
		new SectorsService(mContext, mHandler).getSectors(sector, brand, family, model, news);		
	}
	
	/**
	 * When a key is missing these getters return the four-letter string "null", not a Java null.
	 */
	public String getKONDA(){
		SharedPreferences preferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
		return preferences.getString("KONDA", "null");
	}
	
	public  String getVKORG(){
		SharedPreferences preferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
		return preferences.getString("VKORG", "null");
	}
	
	public String getVTWEG(){
		SharedPreferences preferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
		return preferences.getString("VTWEG", "null");
	}
	
	public String getPLTYP(){
		SharedPreferences preferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
		return preferences.getString("PLTYP", "null");
	}
	
	public String getKUNNR(){
		SharedPreferences preferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
		// The customer number is stored under the key "id".
		return preferences.getString("id", "null");
	}
	
	public boolean isLogged(){
		SharedPreferences preferences = mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE);
		return preferences.getBoolean("logged", false);
	}
	
	/**
	 * The header values are sent as given. Each cart line becomes an object with just sap_code and
	 * quantity, the quantity read as a string, and a line that lacks either key is skipped. The
	 * cart file is left untouched here; clearCart empties it.
	 */
	public void commitCart(String kunnr, String kunn2, String customReference, String insurance, String responsible, String comments){
		
		JSONArray cart = getCart();
		JSONArray products = new JSONArray();
		CartService service = new CartService(mContext, mHandler);
		
		service.addParams("KUNNR", kunnr);
		service.addParams("KUNN2", kunn2);
		service.addParams("custom_reference", customReference);
		service.addParams("insurance", insurance);
		service.addParams("responsible", responsible);
		service.addParams("comments", comments);
		
		
		for (int i=0;i<cart.length();i++){
			
			try {
				JSONObject in = cart.getJSONObject(i);
				JSONObject out = new JSONObject();
				out.put("sap_code", in.getString("sap_code"));
				out.put("quantity", in.getString("cart_quantity"));
				products.put(out);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		service.addParams("products", products.toString());
		
		Log.d("CART", products.toString());
				
		service.commitOrder();
	}

	public void clearCart(){
		// Writes an empty array, and the write result is ignored.
		FileManager.writeToFile(mContext, mContext.getString(R.string.cart_file), new JSONArray().toString());
	}
	
	public void requestFavoritesUpdate(){
		// The true flag is the same pricing flag getProducts passes when pricing is requested.
		new ProductsService(mContext, mHandler,true).getProductsInfo(getFavorites());
	}
	
	public void requestCartUpdate(){
		new ProductsService(mContext, mHandler,true).getProductsInfo(getCart());
	}
	
	public boolean isTablet(){
		
		// Compares the size bits of screenLayout, so large and extra-large screens count as
		// tablets.
		return ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		 
	}
	
	public void updateUser(){
		// The update is sent only while the "first" flag is true.
		if (mContext.getSharedPreferences("Radec Preferences", Context.MODE_PRIVATE).getBoolean("first",false))
			new UpdateUserInfoService(mContext, mHandler).update();
	}

	public void updateFavoritesPricing(Object obj) {
		
		// A null or empty value is ignored, and content that won't parse leaves the file as it
		// was. Otherwise the given array replaces the favorites file whole.
		if(obj!=null && !obj.toString().equalsIgnoreCase(""))
			try {
				JSONArray array = new JSONArray(obj.toString());
				FileManager.writeToFile(mContext, mContext.getString(R.string.favorites_file), array.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}
	
	public void updateCartPricing(Object obj) {
		
		// Each cart line's quantity is copied onto its match in the new array, found by sap_code,
		// and that array then replaces the cart file. A cart of A with quantity 2 and an array
		// holding "a" is saved as "a" with cart_quantity 2. If a cart line has no match, the
		// lookup at -1 throws and nothing is written.
		if(obj!=null && !obj.toString().equalsIgnoreCase(""))
			try {
				JSONArray array = new JSONArray(obj.toString());
				JSONArray cart = getCart();
				for (int i=0;i<cart.length();i++){
					JSONObject product = cart.getJSONObject(i);
					JSONObject o = array.getJSONObject(locateProductPosition(array, product));
					o.put("cart_quantity", product.getInt("cart_quantity"));
				}
				FileManager.writeToFile(mContext, mContext.getString(R.string.cart_file), array.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}
	
	public Boolean hasInternet(){
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// True only when there is an active network that is both connected and available.
		Boolean hasInternet = false;
        if(info!=null)
            if(info.isConnected())
            	if(info.isAvailable())
            		hasInternet = true;
        
        
		return hasInternet;
	}
}
