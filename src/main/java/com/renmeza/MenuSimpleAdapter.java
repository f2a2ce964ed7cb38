/*
 * Extends SimpleAdapter to serve four menus, selected by a type byte fixed at construction. For
 * the open-preset menu, getView reads per-position lists supplied through setters. Opened flags
 * toggle a "new" indicator, and paid ids plus prices decide whether a price label shows. When an
 * unlocked-id map has been set it decides unlock state; otherwise a per-id SharedPreferences
 * boolean is read. For the store menu, row 6 is replaced by an inactive layout with its own view
 * type and cannot be clicked. Every type except open-preset strips the indicator layout from
 * ordinary rows.
 */
package com.renmeza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.paullipnyagov.dubsteplaunchpad24.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuSimpleAdapter extends SimpleAdapter {

	public static final byte MENU_TYPE_MAIN = 0;
	public static final byte MENU_TYPE_OPEN_PRESET = 1;
	public static final byte MENU_TYPE_STORE = 2;
	public static final byte MENU_TYPE_RECORDS = 3;
	
	/**
	 * One of the MENU_TYPE_ constants; it drives getView, isEnabled and both view-type methods.
	 */
	private byte type;
	
	Context context;
	Activity activity;
	
	private boolean isClickable = true;
	
	// used by preset menu item to say is it "opened" vs is this new preset?
	private ArrayList<Boolean> openedState;
	
	// position of the inactive remark row in the store list
	private static final int storeRemarkNum = 6;

	/**
	 * prices and paidIds are indexed by row position, in step with the adapter data; a paid id of
	 * -1 marks a free row.
	 */
	private ArrayList<Short> prices;
	private ArrayList<Short> paidIds;
	
	private SharedPreferences prefs;
	private HashMap<Short, Boolean> unlockedPresets;
	
	public MenuSimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, byte type) {
		super(context, data, resource, from, to);
		this.type = type;
		
		switch (type) {
		case MENU_TYPE_MAIN:
			// context is set only for MENU_TYPE_MAIN, and activity only for MENU_TYPE_STORE. The
			// other types must never reach code that uses them.
			this.context = context;
			break;
		case MENU_TYPE_STORE:
			activity = (Activity)context;
			break;
		}
		
		prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	public void setOpenedStates(ArrayList<Boolean> openedState) {
		this.openedState = openedState;
	}
	
	public void setPrices(ArrayList<Short> prices) {
		this.prices = prices;
	}
	
	public void setPaidIds(ArrayList<Short> paidIds) {
		this.paidIds = paidIds;
	}
	
	public void setUnlockedPresets(HashMap<Short, Boolean> list) {
		this.unlockedPresets = list;
	}
	
	/**
	 * setUnlockedPresets must have been called first; otherwise unlockedPresets is null and this
	 * throws.
	 */
	public void addUnlockedPreset(short newPaidId) {
		this.unlockedPresets.put(newPaidId, true);
	}
	
	/**
	 * Rows past the end of paidIds count as paid here, while isPresetUnlocked reports the same
	 * rows as locked.
	 */
	public boolean isPresetPaid(int position) {
		if (paidIds.size() > position) {
			return paidIds.get(position)!=-1; 
		} else {
			return true;
		}
	}

	public boolean isUnlockedPresetsListAcquired() {
		return (unlockedPresets != null);
	}

	public boolean isPresetUnlocked(int position) {
		if (paidIds.size() > position) {
			short paidId = paidIds.get(position);
			if (paidId==-1){
				return true;
			} else {
				// synch check if paidId unlocked
				if (unlockedPresets == null) {
					// Fallback while no unlocked map is set: the key is the prefix plus the id,
					// e.g. id 12 reads "local_info_paid_id_unlocked_12", defaulting to false.
					return prefs.getBoolean("local_info_paid_id_unlocked_" + Short.toString(paidId), false);
				} else {
					// Only key presence counts, so an entry stored with false still reads as
					// unlocked.
					if (this.unlockedPresets.containsKey(paidId)) {
						return true;
					} else {
						return false;
					}
				}
			}
		} else {
			return false;
		}
	}

	public short getPresetPrice(int position) {
		
		if (prices.size() > position) {
			return prices.get(position);
		} else {
			return -1;
		}
	}

	public short getPresetPaidId(int position) {
		if (paidIds.size() > position) {
			return paidIds.get(position);			
		} else {
			return -1;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		
		switch (type) {
		case MENU_TYPE_MAIN:
			break;
		case MENU_TYPE_RECORDS:
			
			break;
		case MENU_TYPE_OPEN_PRESET:
			// openedState and paidIds must be set before rows of this type are drawn; for rows
			// beyond either list, the matching indicator is left as inflated.
			if (openedState.size() > position) {
				View newIndicator = view.findViewById(R.id.newIndicator);
				if (openedState.get(position)) {
					newIndicator.setVisibility(View.GONE);
				} else {
					newIndicator.setVisibility(View.VISIBLE);
				}
			}

			if (paidIds.size() > position) {
				short paidId = paidIds.get(position);
				
				TextView priceTW = (TextView)view.findViewById(R.id.priceIndicator);
				if (paidId != -1) {
					boolean isUnlocked;
					
					if (unlockedPresets!=null) {
						isUnlocked = unlockedPresets.containsKey(paidId);
					} else {
						isUnlocked = prefs.getBoolean("local_info_paid_id_unlocked_" + Short.toString(paidId), false);
					}
					if (isUnlocked) {
						priceTW.setVisibility(View.GONE);
					} else {
						priceTW.setVisibility(View.VISIBLE);
						// prices must cover every position whose paid id is locked, or get throws.
						short price = prices.get(position);
						priceTW.setText(Short.toString(price));
					}
				} else {
					priceTW.setVisibility(View.GONE);
				}			
			}
			
			break;
		// No break is needed here: every row except the remark row falls through to the indicator
		// removal below.
		case MENU_TYPE_STORE:
			// the remark row is shown as an inactive item
			if (position==storeRemarkNum) {
				// A fresh inactive view is inflated on each call, ignoring convertView;
				// getItemViewType gives this row its own type so it is not recycled into an
				// ordinary row.
				view = activity.getLayoutInflater().inflate(R.layout.list_inactive_item, null);
				return view;
			}
		}
		if (type!=MENU_TYPE_OPEN_PRESET) {
			LinearLayout ll = (LinearLayout)view.findViewById(R.id.indicators);
			// The row's root must be a LinearLayout, because the indicators are removed from it
			// directly.
			if (ll!=null) {
				((LinearLayout)view).removeView(ll);
			}
			
		}
		
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// setClickable(false) disables every row, whatever the type.
		if (isClickable) {
			if (type == MENU_TYPE_STORE) {
				return (position != storeRemarkNum);		// remark with num 6 is inactive
			} else {
				// Every non-store row gets the same answer: whether all items are enabled.
				return (super.areAllItemsEnabled()); 
			}
		} else {
			return false;
		}
	}
	

	@Override
	public int getViewTypeCount() {
		if (type == MENU_TYPE_STORE) {
			// Two types: 0 for ordinary rows and 1 for the remark row.
			return 2;
		} else {
			return (super.getViewTypeCount());
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		if (type == MENU_TYPE_STORE) {
			return (position==storeRemarkNum) ? 1 : 0;
			
		} else {
			return super.getItemViewType(position);
		}
	}

	public void setClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}
	
}
