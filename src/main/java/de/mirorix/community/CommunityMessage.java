/*
 * Lists the outcomes of the community calls, each tied to the string resource shown for it;
 * CommunityRequestTask reports them to its listener as ApiRequestTask messages. The constant names
 * also serve as the error names read from the server, because CommunityApi.Response.getError
 * resolves them with valueOf. Renaming a constant therefore changes which server errors it
 * matches.
 */
package de.mirorix.community;

import de.mirorix.alpregio.Limes.R;
import de.mirorix.api.ApiRequestTask;

/**
 * Outcomes of the community requests, each with the text shown to the user.
 */
public enum CommunityMessage implements ApiRequestTask.IMessage {
    LOGIN_SUCCEEDED(R.string.Erfolgreich_eingeloggt),
    LOGOUT_SUCCEEDED(R.string.Erfolgreich_ausgeloggt),
    WRONG_PASSWORD(R.string.Das_Passwort_ist_falsch),
    WRONG_EMAIL(R.string.Die_Emailadresse_ist_falsch),
    ACCOUNT_NOT_ACTIVATED(R.string.Account_nicht_aktiviert),
    LOGIN_DATA_MISSING(R.string.Bitte_gib_eine_Emailadresse_und_ein_Passwort_an),
    EMAIL_MISSING(R.string.Bitte_gib_eine_Emailadresse_an),
    NAME_MISSING(R.string.Bitte_gib_einen_Vor_und_Nachnamen_an_),
    PASSWORD_TOO_SHORT(R.string.Das_Passwort_sollte_mindestens_8_Zeichen_lang_sein_),
    PASSWORDS_DIFFER(R.string.Die_beiden_Passwoerter_stimmen_nicht_ueberein_),
    EMAIL_ALREADY_REGISTERED(R.string.Diese_EMail_ist_bereits_in_der_outdooractive_Community_registriert_),
    REGISTRATION_SUCCEEDED(R.string.Erfolgreich_registriert),
    CONFIRMATION_SENT(R.string.Die_Email_zur_Aktivierung_wurde_versendet_),
    CONFIRMATION_FAILED(R.string.Die_Aktivierung_konnte_nicht_durchgefuehrt_werden),
    NEW_PASSWORD_REQUESTED(R.string.Passwort_zurueckgesetzt),
    NEW_PASSWORD_REQUEST_FAILED(R.string.Das_Passwort_konnte_nicht_zurueckgesetzt_werden),
    PASSWORD_CHANGED(R.string.Das_neue_Passwort_wurde_erfolgreich_gesetzt_),
    PASSWORD_CHANGE_FAILED(R.string.Das_neue_Passwort_konnte_nicht_uebernommen_werden_),
    PROFILE_SAVED(R.string.Die_Daten_wurden_erfolgreich_gesendet_),
    COMMENT_MISSING_DATA(R.string.Bitte_gib_mindestens_eine_Bewertung_einen_Kommentar_oder_ein_Foto_ein_),
    /**
     * COMMENT_SUCCESS and PROFILE_SAVED share one text, so a listener can only tell them apart by
     * the constant.
     */
    COMMENT_SUCCESS(R.string.Die_Daten_wurden_erfolgreich_gesendet_),
    CONDITION_SUCCESS(R.string.Die_aktuelle_Bedingung_wurde_erfolgreich_gesendet_),
    CONDITION_FAILED(R.string.Beim_Senden_der_aktuellen_Bedingung_trat_ein_Fehler_auf_),
    CONDITION_DELETION_SUCCESS(R.string.Die_aktuelle_Bedingung_wurde_erfolgreich_geloescht_),
    CONDITION_DELETION_FAILED(R.string.Die_aktuelle_Bedingung_konnte_nicht_geloescht_werden_),
    TOUR_DELETION_SUCCESS(R.string.Die_Tour_wurde_erfolgreich_geloescht_),
    TOUR_DELETION_FAILED(R.string.Die_Tour_konnte_nicht_geloescht_werden_),
    NOT_LOGGED_IN(R.string.Login_fuer_Mitglieder),
    SENDING_FAILED(R.string.Beim_Senden_der_Daten_trat_ein_Fehler_auf_),
    CONNECTION_ERROR(R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);

    /**
     * Id of the string resource for this message, set once per constant.
     */
    private final int mResourceIdentifier;

    CommunityMessage(int resourceIdentifier) {
        mResourceIdentifier = resourceIdentifier;
    }

    @Override
    public String getName() {
        // Returns the constant's name, the same string that getError compares with the server's
        // error.
        return name();
    }

    @Override
    public int getResourceIdentifier() {
        return mResourceIdentifier;
    }
}
