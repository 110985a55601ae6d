/*
 * Parses one SKU details JSON string into its product id, type, price, title and description, and
 * keeps the raw JSON for toString. The one-argument constructor sets the item type to "inapp".
 * Malformed JSON throws JSONException.
 */
package com.lorsavia.android.Whistler.ecommerce.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType;
    String sku;
    String type;
    String price;
    String title;
    String description;
    String json;

    public SkuDetails(String json) throws JSONException {
      this("inapp", json);
    }

    public SkuDetails(String itemType, String json) throws JSONException {
      this.itemType = itemType;
      this.json = json;
      // optString returns an empty string for absent keys, so a missing field never leaves null.
      JSONObject o = new JSONObject(this.json);
      this.sku = o.optString("productId");
      this.type = o.optString("type");
      this.price = o.optString("price");
      this.title = o.optString("title");
      this.description = o.optString("description");
    }

    public String getSku() { 
		return sku; 
	}
  
    public String getType() { 
		return type; 
	}
  
    public String getPrice() { 
		return price; 
	}
  
    public String getTitle() { 
		return title; 
	}
  
    public String getDescription() { 
		return description; 
	}

    public String toString() { 
		return "SkuDetails:" + json; 
	}
  }
