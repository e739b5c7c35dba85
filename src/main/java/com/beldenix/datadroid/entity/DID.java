/*
 * Models a phone number record with its raw fields and derives a normalized number, a display
 * label, a feature set, formatted rates and an activation date from them. Several methods return
 * fixed defaults such as false, null or STANDARD instead of reading fields. Equality and hashing
 * both use the did value, while the shared comparator orders records by normalized number.
 */
package com.beldenix.datadroid.entity;

import android.content.Context;

import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetBalance;
import com.beldenix.datadroid.operation.GetForwRules;
import com.beldenix.util.Validator;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Basic DID parent class.
 */
public class DID {

	/**
	 * Created on the first getComparator call and reused by every later call.
	 */
	private static Comparator<DID> mComparator;

	public String did;
	public String name;
	public String country_id;
	public String voice_on;
	public String tollfree_on;
	public String fax_on;
	public String sms_on;
	public String creationdate;
	public float setuprate;
	public String setupratecurrency;
	public float setuprateusd;
	public float fixrate;
	public float fixrateusd;
	public String fixratecurrency;

	public static Comparator<DID> getComparator() {
		if (mComparator == null) {
			mComparator = new Comparator<DID>() {
				@Override
				public int compare(DID lhs, DID rhs) {
					// Compares normalized strings, so the order is lexicographic: "+12" sorts
					// before "+9", and a record with a null did ("") sorts first.
					return lhs.getNumber().compareTo(rhs.getNumber());
				}
			};
		}
		return mComparator;
	}

	public String getId() {
		return did;
	}

	public String getDid() {
		return did;
	}

	public String getNumber() {
		// A null did yields "" rather than "+". Otherwise every character except digits and x/X is
		// dropped, e.g. "1 (555) 010-0000" becomes "+15550100000".
		if (did == null) return "";
		else return "+"+did.replaceAll("[^0-9xX]", "");
	}

	public String getLabel() {
		return Validator.isEmpty(name) ? getNumber() : name;
	}

	public String getName() {
		return name == null ? "" : name.trim();
	}

	@SuppressWarnings("unused")
	public boolean isActive() {
		return false;
	}

	public boolean canDelete() {
		return false;
	}

	public boolean isEnouthBalanceToBuy(Context ctx) {
		// Setup and fixed rate are summed, and the cached balance must be strictly greater, so a
		// balance equal to the cost returns false.
		float costs = setuprate + fixrate;
		return GetBalance.cached(ctx) > costs;
	}

	@SuppressWarnings("unused")
	public String getSmsRate() {
		return null;
	}

	public Set<Feature> getFeatures() {
		HashSet<Feature> rv = new HashSet<>();
		// Each flag string is read by BeldenixOperation.asYesNoFlag. The resulting HashSet has no
		// defined iteration order.
		if (BeldenixOperation.asYesNoFlag(sms_on)) {
			rv.add(Feature.SMS);
		}
		if (BeldenixOperation.asYesNoFlag(voice_on)) {
			rv.add(Feature.VOICE);
		}
		if (BeldenixOperation.asYesNoFlag(tollfree_on)) {
			rv.add(Feature.TOLLFREE);
		}
		if (BeldenixOperation.asYesNoFlag(fax_on)) {
			rv.add(Feature.FAX);
		}
		return rv;
	}

	public String getFixRate() {
		// Two decimals in the default locale, with USD when no currency is set, e.g. 3.5 and null
		// give "3.50 USD".
		return String.format("%.2f %s", fixrate, fixratecurrency != null ? fixratecurrency : "USD");
	}

	public String getSetupRate() {
		return String.format("%.2f %s", setuprate, setupratecurrency != null ? setupratecurrency : "USD");
	}

	public String getArea() { return null; }

	public boolean canContinueToBuy() {
		return false;
	}

	public String getActivationDate(Context ctx){
		if(creationdate == null)return "-";
		// Removes everything from the first whitespace on, so "<day> <time>" keeps only "<day>".
		// The ctx argument is not read.
		String creationDateString = creationdate.replaceAll("\\s.*$", "");
		return creationDateString;
	}

	public boolean isXXX() {
		return false;
	}

	public String getCountry() {
		return country_id;
	}

	public Type getType() {
		return Type.STANDARD;
	}

	@Override
	public boolean equals(Object o) {
		// Returns false for non-DID objects and whenever this record's id is null, even when
		// comparing a record with itself. This matches hashCode returning 0 for a null id.
		if(o instanceof DID){
			DID olddid = (DID) o;
			if(getId()!=null){
				return getId().equals(olddid.getId());
			}
		}
		return false;
	}

	public GetForwRules.Rules getForwardRules(Context context) {
		return null;
	}

	public float getFixrateUSD() {
		return fixrateusd;
	}

	public float getSetuprateCurrency() {
		return setuprate;
	}

	public float getFixrateCurrency() {
		return fixrate;
	}

	public String getFixrateCurrencyName() {
		return fixratecurrency != null ? fixratecurrency : "USD";
	}

	public String getCreationdate() {
		return creationdate;
	}

	public void setCreationdate(String creationdate) {
		this.creationdate = creationdate;
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	public enum Type {
		STANDARD, PRIVATE, EMPTY_LINE
	}

	public enum Feature {
		FAX, SMS, VOICE, TOLLFREE
	}

}
