/*
 * Drives the options menu of a details screen for a tour or point of interest in two steps.
 * onPrepareOptionsMenu shows or hides each item from the object's data, app settings and whether a
 * last known location exists, and it rebuilds the memo sub-menu from the extra baskets.
 * onOptionsItemSelected then maps the chosen item id to an action, mostly by starting an activity
 * or another app through an Intent. Any other item with a non-null tag counts as a basket toggle.
 * A toggle that succeeds sets a FORCE_REFRESH result on the activity and re-runs menu preparation.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.mirorix.activities.TourPlanningActivity;
import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.FavoriteBasket;
import de.mirorix.api.FavoritesAccess;
import de.mirorix.api.FavoritesManager;
import de.mirorix.application.AppProperties;
import de.mirorix.bundles.MenuTree;
import de.mirorix.community.ConditionActivity;
import de.mirorix.location.LocationManagement;
import de.mirorix.objects.Address;
import de.mirorix.objects.BasketType;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.DetailedTourOrPoiType;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routeguidance.RouteGuidance;
import de.mirorix.routing.Routing;
import de.mirorix.saveoffline.OfflineSaving;
import de.mirorix.share.SharingController;
import de.mirorix.tracking.TrackingTabActivity;

/**
 * helper class for details menu.
 * Prepares the menu items and handles the actions on click on menu items.
 */
public abstract class DetailsMenuHelper {

	/**
	 * prepare options menu from details view.
	 * 
	 * @param activity the activity showing the menu
	 * @param currentObjectData the current object or route
	 * @param menu the menu
	 */
	public static void onPrepareOptionsMenu(final Activity activity, final DetailedTourOrPoi currentObjectData, final Menu menu) {

		// Every item below is looked up by id and used directly, so the menu must already hold the
		// full details layout; an empty menu is skipped whole.
		if (menu.size() > 0) {

			// Planning a route needs a start point, so that item stays hidden without a last known
			// location; the selection handler reads that location without a null check.
			final boolean hasGPSLocation = LocationManagement.instance().hasLastKnownLocation();

			menu.findItem(R.id.details_menu_anfahrt_planen).setVisible(hasGPSLocation && currentObjectData.hasGeolocation());
			menu.findItem(R.id.details_menu_anfahrt_mit_google_navigation).setVisible(currentObjectData.hasGeolocation());
			// Navigation needs all three: the app includes it, the object is a tour, and it has
			// geometry.
			menu.findItem(R.id.details_menu_navigation_starten).setVisible(
					AppProperties.includeNavigation() && currentObjectData.isTour() && currentObjectData.hasGeometry());

			FavoritesManager fManager = FavoritesAccess.getManager(activity);

			// The basket id rides along as the "menutree" extra, marking this item as the MEMOS
			// basket.
			Intent memosIntent = new Intent();
			memosIntent.putExtra("menutree", BasketType.MEMOS.getId());

			// Objects without an id can't be stored in a basket, so the item is hidden for them;
			// the check mark mirrors current MEMOS membership.
			menu.findItem(R.id.details_menu_zum_merkzettel_hinzufuegen)
					.setVisible((currentObjectData.getId() != null))
					.setTitle(R.string.Zum_Merkzettel_hinzufuegen)
					.setChecked(fManager.isInBasket(currentObjectData, BasketType.MEMOS.getId()))
					.setIntent(memosIntent);

			MenuItem memosSubMenu = menu.findItem(R.id.details_menu_memo);

			// Custom basket entries are all added with item id 0, so each pass removes one of them
			// until none is left; without this, every prepare call would add the entries again.
			while (memosSubMenu.getSubMenu().findItem(0) != null) {
				memosSubMenu.getSubMenu().removeItem(0);
			}
			for (FavoriteBasket custom : fManager.getExtraMemoBaskets()) {

				Intent customBasketIntent = new Intent();
				customBasketIntent.putExtra("menutree", custom.getId());
				// Adding with id 0 keeps the entries findable by the clearing loop above on the
				// next prepare.
				memosSubMenu.getSubMenu().add(memosSubMenu.getGroupId(), 0, 0, custom.getTitle())
						.setCheckable(true).setChecked(fManager.isInBasket(currentObjectData, custom.getId()))
						.setVisible((currentObjectData.getId() != null))
						.setIntent(customBasketIntent);
			}

			menu.findItem(R.id.details_menu_offline_speichern).setVisible(
					AppProperties.getOfflineSettings().offlineSavingEnabled() && currentObjectData.hasGeolocation());
			// A phone value of "/" is treated as no phone at all.
			menu.findItem(R.id.details_menu_anrufen).setVisible(
					currentObjectData.getPhone() != null && !currentObjectData.getPhone().equals("/"));
			menu.findItem(R.id.details_menu_email_schreiben).setVisible(currentObjectData.getEmail() != null);
			// The address book entry is offered as soon as any one contact field exists.
			menu.findItem(R.id.details_menu_zum_adressbuch_hinzufuegen).setVisible(
					currentObjectData.getPhone() != null || currentObjectData.getEmail() != null
							|| currentObjectData.getFax() != null || currentObjectData.getAddress() != null);
			menu.findItem(R.id.details_menu_tour_bearbeiten).setVisible(
					currentObjectData.isOfType(DetailedTourOrPoiType.routingTour));
			
			// Both planning-from-here items are always hidden on this screen.
			menu.findItem(R.id.details_menu_start_planning_with_start).setVisible(false);
			menu.findItem(R.id.details_menu_start_planning_with_target).setVisible(false);

			menu.findItem(R.id.details_menu_per_email_verschicken).setVisible(
					currentObjectData.isTour() && currentObjectData.hasGeolocation());
			// A latitude or longitude of exactly 0 hides the template item.
			menu.findItem(R.id.details_menu_als_vorlage_verwenden).setVisible(
					currentObjectData.getLatitude() != 0 && currentObjectData.getLongitude() != 0 
					&& currentObjectData.isTour() && AppProperties.hasTrackRecorder());
			menu.findItem(R.id.details_menu_mit_freunden_teilen).setVisible(
					AppProperties.shareWithFriends() && !currentObjectData.isOwnContent());
			menu.findItem(R.id.details_menu_aktuelle_bedingung_anlegen).setVisible(
					AppProperties.canCreateConditions() && currentObjectData.supportsConditions());
			menu.findItem(R.id.details_menu_export).setVisible(currentObjectData.isOfType(DetailedTourOrPoiType.tour));
			menu.findItem(R.id.details_menu_export_gpx).setVisible(currentObjectData.isOfType(DetailedTourOrPoiType.tour));

		}
	}

	/**
	 * Easy drop in to called activity to handle menu actions
	 * 
	 * @param activity
	 * @param currentObjectData
	 * @param menuItem
	 * @return true if handled successful
	 */
	public static boolean onOptionsItemSelected(final FragmentActivity activity, final DetailedTourOrPoi currentObjectData, final MenuTree menuItem) {

		FavoritesManager fManager = FavoritesAccess.getManager(activity);

		if (menuItem.getItemId() == R.id.details_menu_anfahrt_planen) {
			String uri = "http://maps.google.com/maps?";
			final Location currentPosition = LocationManagement.instance().getLastKnownLocation();
			uri += "&saddr=" + currentPosition.getLatitude() + "," + currentPosition.getLongitude();

			uri += "&daddr=" + currentObjectData.getLocationForNavigation();
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Anfahrt_planen_mit___)));

		} else if (menuItem.getItemId() == R.id.details_menu_anfahrt_mit_google_navigation) {
			// Without an app for the google.navigation scheme, a toast is shown instead; the item
			// still counts as handled.
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + currentObjectData.getLocationForNavigation()));
				activity.startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.Google_Navigation_konnte_nicht_gefunden_werden_auf_ihrem_Geraet_,
						Toast.LENGTH_LONG).show();
			}
		} else if (menuItem.getItemId() == R.id.details_menu_navigation_starten) {
			RouteGuidance.start(activity, currentObjectData);
		} else if (menuItem.getItemId() == R.id.details_menu_offline_speichern) {
			OfflineSaving.start(activity, currentObjectData.getType());

		} else if (menuItem.getItemId() == R.id.details_menu_anrufen) {
			// Each '+' becomes "00", digits are kept, and everything else is dropped, so "+49 (89)
			// 123-4" dials "0049891234".
			final StringBuffer phoneLink = new StringBuffer("");
			final String phone = currentObjectData.getPhone();
			if (phone == null) {
				return false;
			}
			for (int i = 0; i < phone.length(); i++) {
				if (phone.charAt(i) == '+') {
					phoneLink.append("00");
				}
				if (Character.isDigit(phone.charAt(i))) {
					phoneLink.append(phone.charAt(i));
				}
			}

			final Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + phoneLink.toString()));
			activity.startActivity(intentPhone);
		} else if (menuItem.getItemId() == R.id.details_menu_email_schreiben) {
			final String email = currentObjectData.getEmail();
			if (email == null) {
				return false;
			}
			// Only the recipient is filled in; the user picks the mail app from a chooser.
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.E_mail_schreiben_mit___)));
		} else if (menuItem.getItemId() == R.id.details_menu_zum_adressbuch_hinzufuegen) {
			final String displayName = currentObjectData.getTitle();
			final StringBuffer phone = new StringBuffer();
			String phoneNumber = currentObjectData.getPhone();
			// A missing phone or "/" leaves the phone buffer empty; phoneNumber becomes "" so the
			// fax prefix check below can call contains without a null.
			if (phoneNumber != null && !phoneNumber.equals("/")) {
				for (int i = 0; i < phoneNumber.length(); i++) {
					if (phoneNumber.charAt(i) == '+') {
						phone.append("00");
					}
					if (Character.isDigit(phoneNumber.charAt(i))) {
						phone.append(phoneNumber.charAt(i));
					}
				}
			} else {
				phoneNumber = "";
			}

			String faxNumber = currentObjectData.getFax();
			final StringBuffer fax = new StringBuffer("");

			if (faxNumber != null && !faxNumber.equals("/")) {

				// A fax starting with "/" holds only the local part, so it borrows the phone's
				// prefix before its first '/'. For example, phone "089/12345" and fax "/678" give
				// "089/678", which becomes "089678".
				if (faxNumber.startsWith("/") && phoneNumber.contains("/")) {
					int positionOfSeparator = phoneNumber.indexOf('/');
					String phonePrefix = phoneNumber.substring(0, positionOfSeparator);
					faxNumber = phonePrefix + faxNumber;
				}

				for (int i = 0; i < faxNumber.length(); i++) {
					if (faxNumber.charAt(i) == '+') {
						fax.append("00");
					}
					if (Character.isDigit(faxNumber.charAt(i))) {
						fax.append(faxNumber.charAt(i));
					}
				}
			}
			final String email = currentObjectData.getEmail();
			// Builds "street [housenumber] zipcode town", skipping empty parts and trimming the
			// trailing space; street "Main St", zip "80331" and no town give "Main St 80331".
			String postal = new String();
			final Address address = currentObjectData.getAddress();
			if (address != null) {
				final String street = address.getStreet();
				final String town = address.getTown();
				final String zipcode = address.getZipcode();
				if (street != null && street.length() > 0) {
					final String houseNumber = address.getHousenumber();
					if (houseNumber != null && houseNumber.length() > 0) {
						postal = postal.concat(street + " " + houseNumber + " ");
					}
					else {
						postal = postal.concat(street + " ");
					}
				}
				if (zipcode != null && zipcode.length() > 0) {
					postal = postal.concat(zipcode + " ");
				}
				if (town != null && town.length() > 0) {
					postal = postal.concat(town);
				}
			}
			postal = postal.trim();
			// Opens the contacts app's insert form prefilled; each field is added only when
			// non-empty, all typed as work.
			final Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
			if (phone.length() > 0) {
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone.toString());
			}
			if (fax.length() > 0) {
				intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
				intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, fax.toString());
			}
			if (postal.length() > 0) {
				intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				intent.putExtra(ContactsContract.Intents.Insert.POSTAL, postal);
			}
			if (email != null && email.length() > 0) {
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
			}
			activity.startActivity(intent);
		} else if (menuItem.getItemId() == R.id.details_menu_tour_bearbeiten) {

			final Intent intent = new Intent(activity, TourPlanningActivity.class);

			// Sets the shared routing network and container before the planner starts.
			// REORDER_TO_FRONT brings an existing planner forward, and finish closes this details
			// screen.
			Routing.setSelectedRoutingNetwork(currentObjectData.getRoutingNetwork());
			RoutingContainer.initInstance(currentObjectData.getRoutingContainer());

			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
			activity.finish();

		} else if (menuItem.getItemId() == R.id.details_menu_per_email_verschicken) {
			// The tracking screen gets updateObjectData called first; the result of shareByEmail
			// becomes this method's result.
			if (activity instanceof TrackingTabActivity) {
				((TrackingTabActivity) activity).updateObjectData();
			}
			SharingController sharer = new SharingController(activity);
			return sharer.shareByEmail(currentObjectData);
		} else if (menuItem.getItemId() == R.id.details_menu_als_vorlage_verwenden) {
			final Intent intent = new Intent(activity, TrackingTabActivity.class);
			intent.putExtra("geometryTemplate", currentObjectData.getGeometry());
			intent.putExtra("geometryTemplateId", currentObjectData.getId());
			activity.startActivity(intent);
		} else if (menuItem.getItemId() == R.id.details_menu_mit_freunden_teilen) {
			SharingController sharingController = new SharingController(activity);
			sharingController.share(currentObjectData);
		} else if (menuItem.getItemId() == R.id.details_menu_aktuelle_bedingung_anlegen) {
			final Intent newConditionIntent = new Intent(activity, ConditionActivity.class);
			newConditionIntent.putExtra("RELATED_OBJECT", currentObjectData.getId());
			// The outcome returns to the calling activity's onActivityResult under
			// NEW_CONDITION_REQUEST.
			activity.startActivityForResult(newConditionIntent, AppProperties.NEW_CONDITION_REQUEST);
		} else if (menuItem.getItemId() == R.id.details_menu_export) {
			SharingController sharingController = new SharingController(activity);
			sharingController.createPdf(currentObjectData);
		} else if (menuItem.getItemId() == R.id.details_menu_export_gpx) {
			SharingController sharingController = new SharingController(activity);
			sharingController.createGpx(currentObjectData);
		} else if (menuItem.getTag() != null) {
			if (menuItem.isChecked()) {
				if (fManager.addToBasket(currentObjectData, menuItem.getTag())) {
					forceRefreshOnCallingActivity(activity);
				}
			} else {
				if (fManager.removeFromBasket(currentObjectData, menuItem.getTag())) {
					forceRefreshOnCallingActivity(activity);
				}
			}
			activity.supportInvalidateOptionsMenu();
		} else {
			// Unknown items return false so the caller can handle them.
			return false;
		}

		return true;

	}

	/**
	 * User added or removed something from favorites, let calling activity
	 * refresh content after this activity is finished.
	 * 
	 * @param callingActivity
	 */
	private static void forceRefreshOnCallingActivity(final Activity callingActivity) {
		// The activity that started this one receives RESULT_OK with FORCE_REFRESH once this one
		// finishes.
		Intent result = new Intent();
		result.putExtra("FORCE_REFRESH", true);
		callingActivity.setResult(Activity.RESULT_OK, result);
	}

}
