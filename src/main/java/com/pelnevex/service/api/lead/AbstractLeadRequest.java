/*
 * Parses a lead-service JSON response and writes it into SQLite inside one transaction, reading
 * the stream with JsonReader instead of building objects. execute opens the transaction. read
 * splits the top-level object into a header, stored as one lead_meta_cache row, and a body array
 * of leads. Each lead is read depth first: nested objects are inserted before their parent so
 * their row ids can be bound as foreign keys. List children whose parent row does not exist yet
 * are inserted with the Long.MIN_VALUE placeholder and repointed by UPDATE statements once the
 * parent id is known. Compiled statements are cached per SQL string in a map that lives for one
 * execute call.
 */
package com.pelnevex.service.api.lead;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.JsonReader;
import android.util.JsonToken;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.AddressInsert;
import com.pelnevex.persistence.bulk.BureauRulesInsert;
import com.pelnevex.persistence.bulk.BusinessApplicantInsert;
import com.pelnevex.persistence.bulk.CoApplicantInsert;
import com.pelnevex.persistence.bulk.CustomFieldsInsert;
import com.pelnevex.persistence.bulk.CustomerNotesInsert;
import com.pelnevex.persistence.bulk.EmploymentInfoInsert;
import com.pelnevex.persistence.bulk.FinancialStatementTypeInsert;
import com.pelnevex.persistence.bulk.IncomeInsert;
import com.pelnevex.persistence.bulk.LeadInsert;
import com.pelnevex.persistence.bulk.LeaseFeesInsert;
import com.pelnevex.persistence.bulk.LeaseOptionalIncentiveInsert;
import com.pelnevex.persistence.bulk.LeasePaymentInsert;
import com.pelnevex.persistence.bulk.LeaseStandardIncentiveInsert;
import com.pelnevex.persistence.bulk.LeaseTaxesInsert;
import com.pelnevex.persistence.bulk.LenderDecisionResponsesInsert;
import com.pelnevex.persistence.bulk.LoanInfoInsert;
import com.pelnevex.persistence.bulk.PaymentCalcInfoDetailsInsert;
import com.pelnevex.persistence.bulk.PaymentsInsert;
import com.pelnevex.persistence.bulk.PrequalificationDetailsInsert;
import com.pelnevex.persistence.bulk.PrimaryApplicantInsert;
import com.pelnevex.persistence.bulk.PrimaryRulesInsert;
import com.pelnevex.persistence.bulk.RetailFeesInsert;
import com.pelnevex.persistence.bulk.RetailOptionalIncentiveInsert;
import com.pelnevex.persistence.bulk.RetailPaymentInsert;
import com.pelnevex.persistence.bulk.RetailStandardIncentiveInsert;
import com.pelnevex.persistence.bulk.RetailTaxesInsert;
import com.pelnevex.persistence.bulk.SessionInfoInsert;
import com.pelnevex.persistence.bulk.TradeInVehicleInfoInsert;
import com.pelnevex.persistence.bulk.VehicleInfoInsert;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.service.api.Header;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractLeadRequest<T> extends AbstractDTRequest<T> {

    /**
     * The templates take a table name through String.format, and the WHERE clause matches rows
     * still holding the placeholder. For custom_fields_table the result reads UPDATE
     * custom_fields_table SET leads_table_id=? WHERE leads_table_id=-9223372036854775808, and the
     * parent id is bound as parameter 1.
     */
    private static final String _update                                    = "UPDATE %s SET leads_table_id=? WHERE leads_table_id=" + Long.MIN_VALUE;
    /**
     * Same pattern for children of a retail payment row: their retail_payment_table_id column is
     * moved from the placeholder to the retail payment id.
     */
    private static final String _updateRetail                              = "UPDATE %s SET retail_payment_table_id=? WHERE retail_payment_table_id=" + Long.MIN_VALUE;
    /**
     * Same pattern for children of a lease payment row, using the lease_payment_table_id column.
     */
    private static final String _updateLease                               = "UPDATE %s SET lease_payment_table_id=? WHERE lease_payment_table_id=" + Long.MIN_VALUE;
    /**
     * Same pattern for rule rows, whose prequalification_details_table_id is filled once the
     * prequalification row exists.
     */
    private static final String _updatePrequalification                    = "UPDATE %s SET prequalification_details_table_id=? WHERE prequalification_details_table_id=" + Long.MIN_VALUE;
    /**
     * Bound as the parent column of each list child row at insert time. It must equal the
     * Long.MIN_VALUE literal built into the UPDATE templates above, otherwise the backfill updates
     * would match no rows.
     */
    private static final long   _defaultId                                 = Long.MIN_VALUE;

    // These are UPDATE unique ID back to leads_table
    private static final String CustomFieldUpdate                          = String.format(_update, "custom_fields_table");
    /**
     * Both run once per lead, right after the lead row is inserted, so the custom field and lender
     * decision rows read for that lead, still carrying the placeholder, are tied to it.
     */
    private static final String LenderDecisionResponsesUpdate              = String.format(_update, "lender_decision_responses_table");

    // These are UPDATE unique ID back to prequalification_details_table
    private static final String PrimaryRulesUpdate                         = String.format(_updatePrequalification, "primary_rules_table");
    /**
     * Applied only when a PrequalificationDetails object was read. The primary and bureau rule
     * rows are inserted before their prequalification_details_table row and are repointed to it by
     * these updates.
     */
    private static final String BureauRulesUpdate                          = String.format(_updatePrequalification, "bureau_rules_table");

    // These are UPDATE unique ID to retail_payment_table
    private static final String StandardIncentiveUpdateRetail              = String.format(_updateRetail, "retail_standard_incentive_table");
    /**
     * Retail list children (standard and optional incentives, taxes, fees) are inserted while the
     * retail payment object is still being parsed, before its own row exists, so these updates
     * fill in their link.
     */
    private static final String OptionalIncentiveUpdateRetail              = String.format(_updateRetail, "retail_optional_incentive_table");
    private static final String TaxesUpdateRetail                          = String.format(_updateRetail, "retail_taxes_table");
    private static final String FeesUpdateRetail                           = String.format(_updateRetail, "retail_fees_table");

    // These are UPDATE unique ID to lease_payment_table
    private static final String StandardIncentiveUpdateLease               = String.format(_updateLease, "lease_standard_incentive_table");
    /**
     * The lease counterparts of the retail updates above. They run only when a LeasePayment was
     * read.
     */
    private static final String OptionalIncentiveUpdateLease               = String.format(_updateLease, "lease_optional_incentive_table");
    private static final String TaxesUpdateLease                           = String.format(_updateLease, "lease_taxes_table");
    private static final String FeesUpdateLease                            = String.format(_updateLease, "lease_fees_table");

    /**
     * Cache of compiled statements keyed by SQL text. It is null until execute runs, so
     * getStatement and the read methods that use it may be called only from within execute.
     * execute's finally block closes the entries and clears the map.
     */
    private Map<String, SQLiteStatement> map                               = null;

    /**
     * Hands the initializer and path arguments straight to AbstractDTRequest; this class adds no
     * state of its own at construction.
     */
    public AbstractLeadRequest(RequestInitializer initializer, Object... path) {
        super(initializer, path);
    }

    @Override
    protected Header getHeader() {
        // Lead requests send the lead-specific header, built from the request context.
        return new Header.LeadHeader(this.context);
    }

    /**
     * Runs the whole parse inside one SQLite transaction. If read throws at any point,
     * setTransactionSuccessful is skipped and endTransaction rolls back the inserts and updates
     * made so far, including the lead_meta_cache header row, so a half-parsed response leaves
     * nothing committed. The exception propagates to the caller once the finally block has
     * finished.
     */
    @Override
    public void execute(InputStream stream) throws Exception {

        // A new cache for each call. Statements from an earlier call were closed in that call's
        // finally block, so they cannot be handed out again.
        this.map        = new HashMap<String, SQLiteStatement>();

        SQLiteDatabase db = DTPersistence.open();
        try {
            // Started before read is called, so every insert and update issued while parsing
            // happens between here and endTransaction.
            db.beginTransaction();

            // read consumes the whole top-level object. Closing the returned JsonReader also
            // closes the InputStreamReader and the stream it wraps.
            JsonReader reader = read(new JsonReader(new InputStreamReader(stream)));
            reader.close();

            // Reached only when read and close both complete without throwing. It marks the
            // transaction for commit at endTransaction.
            db.setTransactionSuccessful();
        }
        finally {
            // Commits if the transaction was marked successful above, otherwise rolls back.
            db.endTransaction();

            // Close the stream even when read threw before the reader could be closed
            try {
                // A failure while closing is swallowed so the statement cleanup below still runs
                // and any exception from read is the one that propagates.
                stream.close();
            } catch(Exception e) {}

            // Close all the cached statements & clear the cache list
            Set<Map.Entry<String, SQLiteStatement>> cache = this.map.entrySet();
            // Each cached statement is closed on its own and its close failure ignored, so one
            // failing close does not leave the remaining statements open.
            for(Map.Entry<String, SQLiteStatement> entry : cache) {
                try {
                    entry.getValue().close();
                } catch(Exception e) {}
            }
            // Empties the cache so the closed statements are never handed out again by
            // getStatement.
            this.map.clear();
        }

    }

    /**
     * Returns a compiled statement for sql, compiling it on first use and reusing it afterwards,
     * always with no bindings left from its previous use. Because reuse clears bindings, a caller
     * must execute its statement before the same SQL is requested again. That holds for
     * readAddress, which runs twice per applicant, once for CurrentAddress and once for
     * PreviousAddress.
     */
    private SQLiteStatement getStatement(final String sql) {
        SQLiteStatement statement = null;
        if (this.map.containsKey(sql)) {

            statement = this.map.get(sql);
            // Cleared so values bound for the previous row of the same kind, such as a city from
            // the current address, do not carry into the next insert; SQLite inserts unbound
            // parameters as NULL.
            statement.clearBindings();

        } else {

            // New statements are compiled on the database returned by DTPersistence.open() and
            // kept in the map until execute's finally block closes them.
            statement = DTPersistence.open().compileStatement(sql);
            this.map.put(sql, statement);

        }
        return statement;
    }

    /**
     * Walks the top-level response object and dispatches header and body by key. The order of the
     * two keys in the JSON does not matter, and a key that appears twice is processed twice. It
     * returns the same reader so execute can close it.
     */
    protected JsonReader read(JsonReader reader) throws Exception {
        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("header".equalsIgnoreCase(nextName)) {

                readHeader(reader);

            } else if ("body".equalsIgnoreCase(nextName)) {

                readBody(reader);

            } else {

                // Unknown top-level keys are skipped together with their nested values, which
                // keeps the reader positioned on the next key.
                reader.skipValue();

            }
        }
        reader.endObject();
        return reader;
    }

    /**
     * Stored in the primary_key column of lead_meta_cache. The default is the simple name of the
     * concrete subclass, and subclasses may override it.
     */
    protected String getPrimaryKey() {
        return this.getClass().getSimpleName();
    }

    /**
     * Collects status, message, error code and paging fields from the header object into one
     * ContentValues and inserts it into lead_meta_cache after the object is fully read. Fields
     * that are absent or null are left out of the row.
     */
    protected void readHeader(JsonReader reader) throws Exception {

        ContentValues cv = new ContentValues();
        // Set before parsing, so the row carries its key even when the header object is empty.
        cv.put("primary_key",  getPrimaryKey() );

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();

            // The peek test sends a JSON null to the final else branch, where skipValue consumes
            // it; without the test nextString would throw on null. Values are stored as text even
            // when sent as numbers, because JsonReader.nextString also returns numeric tokens as
            // strings.
            if ("Status".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                // status
                cv.put("status", reader.nextString());

            } else if ("StatusMessage".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                // message
                cv.put("message", reader.nextString());

            } else if ("ErrorCode".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                // error_code
                cv.put("error_code", reader.nextString());

            } else if ("Paging".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {

                // Paging is a nested object whose three counters go to page_total, page_size and
                // page_current; other paging keys are skipped.
                reader.beginObject();
                while(reader.hasNext()) {
                    String paging = reader.nextName();
                    if ("TotalRecords".equalsIgnoreCase(paging) && JsonToken.NULL != reader.peek()) {
                        // page_total
                        cv.put("page_total", reader.nextString());
                    } else if ("PageSize".equalsIgnoreCase(paging) && JsonToken.NULL != reader.peek()) {
                        // page_size
                        cv.put("page_size", reader.nextString());
                    } else if ("CurrentPage".equalsIgnoreCase(paging) && JsonToken.NULL != reader.peek()) {
                        // page_current
                        cv.put("page_current", reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

            } else {
                // Skips unknown header keys as well as null values of known keys.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Runs only after endObject succeeds, so a malformed header throws before any meta row is
        // written.
        DTPersistence.open().insert("lead_meta_cache", null, cv);
    }
        
    /**
     * Reads the body array and inserts one leads row per element. Nested objects are inserted
     * first and their row ids bound into the lead statement. List children are inserted with the
     * placeholder and repointed once the lead row exists. Each lead's insert and updates must
     * finish before the next element is read, because the updates match every row still holding
     * the placeholder.
     */
    protected void readBody(JsonReader reader) throws Exception {

        // One lead statement serves every element of the array. The nested read methods use
        // statements for other SQL, so their getStatement calls never clear these bindings.
        final SQLiteStatement statement = getStatement(LeadInsert.QUERY);

        // ids stays null when no PaymentCalcInfoDetails object is read. Otherwise it holds the
        // retail and lease payment row ids used by the backfill updates below.
        PaymentIds ids                  = null;
        // Long.MAX_VALUE means no PrequalificationDetails object has been read; the rule backfill
        // below is skipped while it holds that value.
        long idPrequalificationDetails  = Long.MAX_VALUE;

        reader.beginArray();
        while(reader.hasNext()) {

            // The statement is reused for each lead, so the previous lead's bindings are cleared
            // here. Any column not sent for this lead is inserted as NULL.
            statement.clearBindings(); // make sure statement is clear
            // begin array object
            reader.beginObject();

            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("DealerCode".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(1, reader.nextString());//dealerCode
                } else if ("DealerId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//dealerId
                } else if ("PartnerDealerId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//partnerDealerId
                } else if ("PartnerId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(4, reader.nextString());//partnerId
                } else if ("ChannelPartnerId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(5, reader.nextString());//channelPartnerId
                } else if ("FinanceMethod".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(6, reader.nextString()); //financeMethod
                } else if ("SendAdfEmail".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    // SendAdfEmail must be a JSON boolean and is stored as 1 or 0. A string such
                    // as "true" makes nextBoolean throw, and the whole response is rolled back.
                    statement.bindLong(7, (reader.nextBoolean()) ? 1L : 0L);//sendAdfEmail
                } else if ("LeadDetailUrl".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(8, reader.nextString());//leadDetailUrl
                } else if ("Comments".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(9, reader.nextString());//comments
                } else if ("PrequalificationStatus".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(10, reader.nextString());//prequalificationStatus
                } else if ("PartnerReferenceNumber".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(11, reader.nextString());//partnerReferenceNumber
                } else if ("LeadCreateDate".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(12, reader.nextString());//leadCreateDate
                } else if ("LeadUpdateDate".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(13, reader.nextString());//leadUpdateDate
                } else if ("PrequalificationReferenceNumber".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(14, reader.nextString());//prequalificationReferenceNumber
                } else if ("LeadReferenceNumber".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(15, reader.nextString());//leadReferenceNumber
                } else if ("ApplicationReferenceNumber".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(16, reader.nextString());//applicationReferenceNumber
                } else if ("UpdatedBy".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(17, reader.nextString());//updatedBy
                } else if ("SwitchedDealerId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(18, reader.nextString());//switchedDealerId

                } else if ("PrimaryApplicant".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    // Parameters 19 to 25 take the row ids returned by the nested read methods.
                    // Those methods insert their rows before returning, so the referenced rows
                    // exist before the lead row that points to them.
                    statement.bindLong(19, readPrimaryApplicant(reader));
                } else if ("CoApplicant".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindLong(20, readCoApplicant(reader));
                } else if ("VehicleInfo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindLong(21, readVehicleInfo(reader));
                } else if ("LoanInfo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindLong(22, readLoanInfo(reader));
                } else if ("TradeInVehicleInfo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindLong(23, readTradeInVehicleInfo(reader));
                } else if ("CustomerNotes".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindLong(24, readCustomerNotes(reader));
                } else if ("SessionInfo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindLong(25, readSessionInfo(reader));

                } else if ("CustomFields".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    // Custom fields and lender decisions are lists that point back to the lead.
                    // They are inserted now with the placeholder id and linked after the lead row
                    // is inserted.
                    readCustomFields(reader);
                } else if ("LenderDecisionResponses".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    readLenderDecisionResponses(reader);
                } else if ("BusinessApplicant".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    readBusinessApplicant(reader);
                } else if ("PaymentCalcInfoDetails".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    // The returned ids carry the retail and lease payment row ids needed for the
                    // incentive, tax and fee backfills after the lead insert.
                    ids = readPaymentCalcInfoDetails(reader);

                } else if ("PrequalificationDetails".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    // readPrequalificationDetails inserts the primary and bureau rules with the
                    // placeholder id. They are repointed to the returned row id after the lead
                    // insert.
                    idPrequalificationDetails = readPrequalificationDetails(reader);
                } else {
                    // Unknown lead keys and null values are skipped whole, including any nested
                    // object or array.
                    reader.skipValue();
                }
            }
            // end array object
            reader.endObject();

            // Executed at the end of each element, after every nested insert, so the bound foreign
            // keys refer to existing rows. The returned row id is the value written into the
            // placeholder rows below.
            final long id = statement.executeInsert();

            // batch update remaining leads_table uniques with this Lead ID
            SQLiteStatement update = getStatement(CustomFieldUpdate);
            // Example: a lead with two custom fields inserts both with leads_table_id =
            // Long.MIN_VALUE. If this lead row gets id 42, the update sets both to 42. The next
            // lead's custom fields are inserted afterwards with the placeholder and are the ones
            // that lead's update rewrites.
            update.bindLong(1, id);
            update.executeUpdateDelete();

            update = getStatement(LenderDecisionResponsesUpdate);
            update.bindLong(1, id);
            update.executeUpdateDelete();

            // batch update remaining prequalification_details_table uniques with prequalification ID
             if (Long.MAX_VALUE != idPrequalificationDetails) {
                 // The rule rows were inserted before their prequalification_details_table row
                 // existed, so they are repointed now with the id returned by
                 // readPrequalificationDetails.
                 update = getStatement(PrimaryRulesUpdate);
                 update.bindLong(1, idPrequalificationDetails);
                 update.executeUpdateDelete();

                 update = getStatement(BureauRulesUpdate);
                 update.bindLong(1, idPrequalificationDetails);
                 update.executeUpdateDelete();
             }

			 // Do the necessary updates to the Retail Payment
            if (null != ids && Long.MAX_VALUE != ids.retailPaymentId) {

                // Skipped when the Payments object had no RetailPayment, because retailPaymentId
                // then keeps its Long.MAX_VALUE default. Each update binds parameter 1 again
                // because getStatement cleared the cached statement's bindings.
                update = getStatement(StandardIncentiveUpdateRetail);
                update.bindLong(1, ids.retailPaymentId);
                update.executeUpdateDelete();

                update = getStatement(OptionalIncentiveUpdateRetail);
                update.bindLong(1, ids.retailPaymentId);
                update.executeUpdateDelete();

                update = getStatement(TaxesUpdateRetail);
                update.bindLong(1, ids.retailPaymentId);
                update.executeUpdateDelete();

                update = getStatement(FeesUpdateRetail);
                update.bindLong(1, ids.retailPaymentId);
                update.executeUpdateDelete();

            }
			
            // Do the necessary updates to the Lease Payment
            if( null != ids && Long.MAX_VALUE != ids.leasePaymentId) {

                // Skipped when no LeasePayment was read, because leasePaymentId then keeps its
                // Long.MAX_VALUE default. Otherwise the lease incentive, tax and fee rows are
                // moved from the placeholder to the lease payment id.
                update = getStatement(StandardIncentiveUpdateLease);
                update.bindLong(1, ids.leasePaymentId);
                update.executeUpdateDelete();

                update = getStatement(OptionalIncentiveUpdateLease);
                update.bindLong(1, ids.leasePaymentId);
                update.executeUpdateDelete();

                update = getStatement(TaxesUpdateLease);
                update.bindLong(1, ids.leasePaymentId);
                update.executeUpdateDelete();

                update = getStatement(FeesUpdateLease);
                update.bindLong(1, ids.leasePaymentId);
                update.executeUpdateDelete();

            }


        }// end leads loop
        // Closes the body array. An empty array inserts no leads rows and runs no updates.
        reader.endArray();
    }
     
    /**
     * Reads the primary applicant object and returns the row id of its insert. Addresses,
     * employment info and income are inserted first by their own read methods, and their ids are
     * bound at parameters 21 to 25.
     */
    protected long readPrimaryApplicant(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(PrimaryApplicantInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("FirstName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//firstName
            } else if ("MiddleInitial".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//middleInitial
            } else if ("LastName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(3, reader.nextString());//lastName
            } else if ("Suffix".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(4, reader.nextString());//suffix
            } else if ("EmailAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(5, reader.nextString());//emailAddress
            } else if ("SSN".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(6, reader.nextString());//sSN
            } else if ("DateOfBirth".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(7, reader.nextString());//dateOfBirth
            } else if ("DriverLicenseNumber".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(8, reader.nextString());//driverLicenseNumber
            } else if ("DriverLicenseState".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(9, reader.nextString());//driverLicenseState
            } else if ("HomePhone".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(10, reader.nextString());//homePhone
            } else if ("CellPhone".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(11, reader.nextString());//cellPhone
            } else if ("HousingStatus".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(12, reader.nextString());//housingStatus
            } else if ("MortgageOrRent".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(13, reader.nextString());//mortgageOrRent
            } else if ("TotalMonthsAtAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // Numeric fields go through nextLong, which also accepts numbers sent as strings.
                // It throws for values that are not whole numbers, such as 1500.50, which aborts
                // the transaction.
                statement.bindLong(14, reader.nextLong());//totalMonthsAtAddress
            } else if ("TotalMonthsAtPreviousAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(15, reader.nextLong());//totalMonthsAtPreviousAddress
            } else if ("MonthlyIncome".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(16, reader.nextLong());//monthlyIncome
            } else if ("OtherMonthlyIncome".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(17, reader.nextLong());//otherMonthlyIncome
            } else if ("OtherIncomeSource".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(18, reader.nextString());//otherIncomeSource
            } else if ("PreferredLanguage".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(19, reader.nextString());//preferredLanguage
            } else if ("PreferredContactMethod".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(20, reader.nextString());//preferredContactMethod
            } else if ("CurrentAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(21, readAddress(reader));//currentAddress
            } else if ("PreviousAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // readAddress is called a second time here. getStatement clears the address
                // statement's bindings first, so fields missing from the previous address are
                // stored as NULL and are not taken from the current address.
                statement.bindLong(22, readAddress(reader));//previousAddress
            } else if ("CurrentEmploymentInfo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(23, readEmploymentInfo(reader));//currentEmploymentInfo
            } else if ("PreviousEmploymentInfo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // The same clearing applies to the second readEmploymentInfo call, so current and
                // previous employment rows never share bindings.
                statement.bindLong(24, readEmploymentInfo(reader));//previousEmploymentInfo
            } else if ("Income".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(25, readIncome(reader));//income
            } else {
                reader.skipValue();
            }
        }
        // The insert runs only after the applicant object is fully read, so nested ids bound at
        // any position in the object are included.
        reader.endObject();

        // Execute statement
        return statement.executeInsert();

    }

    /**
     * Inserts one address row from the object and returns its id. Both applicant readers use it
     * for current and previous addresses.
     */
    protected long readAddress(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(AddressInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("AddressLine1".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//addressLine1
            } else if ("AddressLine2".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//addressLine2
            } else if ("City".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(3, reader.nextString());//city
            } else if ("State".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(4, reader.nextString());//state
            } else if ("ZipCode".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(5, reader.nextString());//zipCode
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Execute statement
        return statement.executeInsert();

    }

    /**
     * Inserts one employment row and returns its id. It is called for both current and previous
     * employment of each applicant.
     */
    protected long readEmploymentInfo(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(EmploymentInfoInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("EmploymentStatus".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//employmentStatus
            } else if ("Occupation".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//occupation
            } else if ("EmployedBy".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(3, reader.nextString());//employedBy
            } else if ("BusinessPhone".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(4, reader.nextString());//businessPhone
            } else if ("TotalMonthsEmployed".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // TotalMonthsEmployed is bound as text, unlike the month counts in the applicant
                // readers, which use nextLong.
                statement.bindString(5, reader.nextString());//totalMonthsEmployed
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Execute statement
        return statement.executeInsert();

    }

    /**
     * Inserts one income row with a type and a value and returns its id.
     */
    protected long readIncome(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(IncomeInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("Type".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//type
            } else if ("Value".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // Value is read as a long, so a fractional income amount throws.
                statement.bindLong(2, reader.nextLong());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return statement.executeInsert();
    }
        
    /**
     * Reads the co-applicant object through CoApplicantInsert.QUERY. It binds the same keys to the
     * same parameter indexes as readPrimaryApplicant, including nested addresses, employment and
     * income at 21 to 25.
     */
    protected long readCoApplicant(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(CoApplicantInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("FirstName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//firstName
            } else if ("MiddleInitial".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//middleInitial
            } else if ("LastName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(3, reader.nextString());//lastName
            } else if ("Suffix".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(4, reader.nextString());//suffix
            } else if ("EmailAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(5, reader.nextString());//emailAddress
            } else if ("SSN".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(6, reader.nextString());//sSN
            } else if ("DateOfBirth".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(7, reader.nextString());//dateOfBirth
            } else if ("DriverLicenseNumber".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(8, reader.nextString());//driverLicenseNumber
            } else if ("DriverLicenseState".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(9, reader.nextString());//driverLicenseState
            } else if ("HomePhone".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(10, reader.nextString());//homePhone
            } else if ("CellPhone".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(11, reader.nextString());//cellPhone
            } else if ("HousingStatus".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(12, reader.nextString());//housingStatus
            } else if ("MortgageOrRent".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(13, reader.nextString());//mortgageOrRent
            } else if ("TotalMonthsAtAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(14, reader.nextLong());//totalMonthsAtAddress
            } else if ("TotalMonthsAtPreviousAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(15, reader.nextLong());//totalMonthsAtPreviousAddress
            } else if ("MonthlyIncome".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(16, reader.nextLong());//monthlyIncome
            } else if ("OtherMonthlyIncome".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(17, reader.nextLong());//otherMonthlyIncome
            } else if ("OtherIncomeSource".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(18, reader.nextString());//otherIncomeSource
            } else if ("PreferredLanguage".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(19, reader.nextString());//preferredLanguage
            } else if ("PreferredContactMethod".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(20, reader.nextString());//preferredContactMethod
            } else if ("CurrentAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(21, readAddress(reader));//currentAddress
            } else if ("PreviousAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(22, readAddress(reader));//previousAddress
            } else if ("CurrentEmploymentInfo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(23, readEmploymentInfo(reader));//currentEmploymentInfo
            } else if ("PreviousEmploymentInfo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(24, readEmploymentInfo(reader));//previousEmploymentInfo
            } else if ("Income".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(25, readIncome(reader));//income
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Execute statement
        return statement.executeInsert();

    }

	/**
	 * Inserts the vehicle row and returns its id. Every field, Year and Mileage included, is bound
	 * as text.
	 */
	protected long readVehicleInfo(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(VehicleInfoInsert.QUERY);

        reader.beginObject();

        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("VehicleCondition".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//vehicle_condition
            } else if ("Year".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//year
            } else if ("Make".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(3, reader.nextString());//make
            } else if ("Model".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(4, reader.nextString());//model
            } else if ("Trim".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(5, reader.nextString());//trim
            } else if ("ChromeStyleId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(6, reader.nextString());//chrome_style_id
            } else if ("VIN".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(7, reader.nextString());//vin
            } else if ("StockNumber".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(8, reader.nextString());//stock_number
            } else if ("CertifiedUsed".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(9, reader.nextString());//certified_used
            } else if ("InteriorColor".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(10, reader.nextString());//interior_color
            } else if ("ExteriorColor".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(11, reader.nextString());//exterior_color
            } else if ("Mileage".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(12, reader.nextString());//mileage
            } else if ("TransmissionType".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(13, reader.nextString());//transmission_type
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Execute statement
        return statement.executeInsert();


    }

	 
	/**
	 * Inserts the loan row and returns its id. Amounts are bound with nextLong, so they must be
	 * whole numbers. CreditType, ApplicantType and the three wholesale descriptor fields are bound
	 * as text.
	 */
	protected long readLoanInfo(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(LoanInfoInsert.QUERY);

        reader.beginObject();

        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("CashSellingPrice".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(1, reader.nextLong()); //cash_selling_price
            } else if ("SalesTax".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(2, reader.nextLong()); //sales_tax
            } else if ("Title".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(3, reader.nextLong()); //title_
            } else if ("CashDown".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(4, reader.nextLong()); //cash_down
            } else if ("Rebate".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(5, reader.nextLong()); //rebate
            } else if ("CreditLifeIns".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(6, reader.nextLong()); //credit_life_ins
            } else if ("Term".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(7, reader.nextLong()); //term
            } else if ("AcquisitionFees".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(8, reader.nextLong()); //acquisition_fees
            } else if ("InvoiceAmount".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(9, reader.nextLong()); //invoice_amount
            } else if ("Warranty".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(10, reader.nextLong()); //warranty
            } else if ("MSRP".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(11, reader.nextLong()); //msrp
            } else if ("EstimatedPayment".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(12, reader.nextLong()); //estimated_payment
            } else if ("AmountRequesting".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(13, reader.nextLong()); //amount_requesting
            } else if ("MonthlyPayment".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(14, reader.nextLong()); //monthly_payment
            } else if ("CreditType".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(15, reader.nextString()); //credit_type
            } else if ("ApplicantType".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(16, reader.nextString()); //applicant_type
            } else if ("UnpaidBalance".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(17, reader.nextLong()); //unpaid_balance
            } else if ("AccHealthInsurance".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(18, reader.nextLong()); //acc_health_insurance
            } else if ("OtherFinanceFees".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(19, reader.nextLong()); //other_finance_fees
            } else if ("Gap".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(20, reader.nextLong()); //gap
            } else if ("OtherFees".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(21, reader.nextLong()); //other_fees
            } else if ("WholesaleBookSource".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(22, reader.nextString()); //wholesale_book_source
            } else if ("WholesaleCondition".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(23, reader.nextString()); //wholesale_condition
            } else if ("WholesaleValueType".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(24, reader.nextString()); //wholesale_value_type
            } else if ("WholesaleValue".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(25, reader.nextLong()); //wholesale_value
            } else if ("NetTrade".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(26, reader.nextLong()); //net_trade
            } else if ("CustomerNegotiatedPrice".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(27, reader.nextLong()); //customer_negotiated_price
            } else if ("DealerNegotiatedPrice".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(28, reader.nextLong()); //dealer_negotiated_price
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Execute statement
        return statement.executeInsert();

    }
	 
	/**
	 * Inserts the trade-in vehicle row and returns its id. AppraisalValue, AmountOwed and
	 * NetTradeValue are the numeric columns; the rest are text.
	 */
	protected long readTradeInVehicleInfo(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(TradeInVehicleInfoInsert.QUERY);

        reader.beginObject();

        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("Year".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//year
            } else if ("Make".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//make
            } else if ("Model".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(3, reader.nextString());//model
            } else if ("Trim".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(4, reader.nextString());//trim
            } else if ("VIN".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(5, reader.nextString());//vin
            } else if ("Mileage".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(6, reader.nextString());//mileage
            } else if ("LienHolder".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(7, reader.nextString());//lien_holder
            } else if ("ChromeStyleId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(8, reader.nextString());//chrome_style_id
            } else if ("TradeInPaid".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(9, reader.nextString());//trade_in_paid
            } else if ("TransmissionType".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(10, reader.nextString());//transmission_type
            } else if ("InteriorColor".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(11, reader.nextString());//interior_color
            } else if ("ExteriorColor".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(12, reader.nextString());//exterior_color
            } else if ("AppraisalDate".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(13, reader.nextString());//appraisal_date
            } else if ("AppraisalValue".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(14, reader.nextLong());//appraisal_value
            } else if ("AppraisalSource".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(15, reader.nextString());//appraisal_source
            } else if ("AmountOwed".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(16, reader.nextLong());//amount_owed
            } else if ("NetTradeValue".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(17, reader.nextLong());//net_trade_value
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Execute statement
        return statement.executeInsert();


    }
	 
	/**
	 * Inserts one note row with title and content and returns its id, which readBody binds at
	 * parameter 24.
	 */
	protected long readCustomerNotes(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(CustomerNotesInsert.QUERY);

        reader.beginObject();

        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("Title".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//title
            } else if ("Content".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//content
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Execute statement
        return statement.executeInsert();

    }

    /**
     * Inserts one custom_fields row per array element, each with the placeholder in parameter 1
     * because the lead row does not exist yet. readBody later sets the lead id through
     * CustomFieldUpdate. No id is returned because the rows are found again by the placeholder.
     */
    protected void readCustomFields(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(CustomFieldsInsert.QUERY);

        reader.beginArray(); // begin custom fields
    	while(reader.hasNext()) {
            // Cleared for each element so a Name from one field is not carried into the next when
            // that key is missing.
            statement.clearBindings();
            // Bound again after clearBindings, which also removed the placeholder. Without it the
            // parent column would be NULL and the backfill update would not match the row.
            statement.bindLong(1, _defaultId);
            reader.beginObject();
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Name".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//name
                } else if ("Value".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//value
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Each element is inserted when its object closes; an empty array inserts nothing.
            statement.executeInsert();
    	}// end while
    	reader.endArray();// end custom fields
    }


	/**
	 * Inserts the session row and returns its id. The time counters are read as whole-number
	 * longs, and the remaining fields as text.
	 */
	protected long readSessionInfo(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(SessionInfoInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
       		final String nextName = reader.nextName();
			if ("IPAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(1, reader.nextString());//iPAddress
			} else if ("TotalTimeSpent".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindLong(2, reader.nextLong());//totalTimeSpent
			} else if ("TimeSpentOnPayments".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindLong(3, reader.nextLong());//timeSpentOnPayments
			} else if ("TimeSpentOnTrade".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindLong(4, reader.nextLong());//timeSpentOnTrade
			} else if ("TimeSpentOnFinance".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindLong(5, reader.nextLong());//timeSpentOnFinance
			} else if ("TimeSpentOnInventory".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindLong(6, reader.nextLong());//timeSpentOnInventory
			} else if ("TimeSpentOnMenu".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindLong(7, reader.nextLong());//timeSpentOnMenu
			} else if ("AnalyticsSessionId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(8, reader.nextString());//analyticsSessionId
			} else if ("AnalyticsProvider".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(9, reader.nextString());//analyticsProvider
			} else if ("GeoLocation".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				// GeoLocation is not stored
				reader.skipValue();
			} else {
				// Unknown session keys and null values are skipped with their nested content.
				reader.skipValue();
			}
		} // end item object
            
        reader.endObject();

        // Execute statement
        return statement.executeInsert();

    }

    /**
     * Inserts one lender decision row per array element, with the lead placeholder at parameter 1.
     * readBody repoints these rows through LenderDecisionResponsesUpdate. All decision values,
     * including approved amount and rate, are bound as text.
     */
    protected void readLenderDecisionResponses(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(LenderDecisionResponsesInsert.QUERY);

		// Declared outside the loops and overwritten for each key.
		String nextName = null;

        reader.beginArray(); // begin lender array
        while(reader.hasNext()) {
            // Clearing, then binding the placeholder again for each element, keeps each decision
            // row independent of the one before it.
            statement.clearBindings();
            statement.bindLong(1, _defaultId);
            reader.beginObject();
            while(reader.hasNext()) {
                nextName = reader.nextName();
                if ("ApprovalStatus".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//approvalStatus
                } else if ("ApprovedAmount".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//approvedAmount
                } else if ("ApprovedRate".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(4, reader.nextString());//approvedRate
                } else if ("ApprovedTerm".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(5, reader.nextString());//approvedTerm
                } else if ("SealerMessage".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(6, reader.nextString());//sealerMessage
                } else if ("FromEmailAddress".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(7, reader.nextString());//fromEmailAddress
                } else if ("LenderId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(8, reader.nextString());//lenderId
                } else if ("LenderName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(9, reader.nextString());//lenderName
                } else if ("Tier".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(10, reader.nextString());//tier
                } else {
                    reader.skipValue();
                }
            }
            
            reader.endObject();
            statement.executeInsert();
            
        }// end while
        reader.endArray();// end lender arrays returned


    }

    
    /**
     * Inserts the business applicant row and returns its id. The financial statement type is read
     * as a nested object and inserted first, so its id can fill parameter 10.
     */
    protected long readBusinessApplicant(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(BusinessApplicantInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
       		final String nextName = reader.nextName();
			if ("BusinessTaxId".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(1, reader.nextString());//businessTaxId
			} else if ("BusinessName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(2, reader.nextString());//businessName
			} else if ("BusinessEstablishedDate".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(3, reader.nextString());//businessEstablishedDate
			} else if ("StateOfIncorporation".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(4, reader.nextString());//stateOfIncorporation
			} else if ("AddressLine1".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(5, reader.nextString());//addressLine1
			} else if ("AddressLine2".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(6, reader.nextString());//addressLine2
			} else if ("City".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(7, reader.nextString());//city
			} else if ("State".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(8, reader.nextString());//state
			} else if ("ZipCode".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(9, reader.nextString());//zipCode
			} else if ("FinancialStatementType".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				// readFinancialStatementType uses its own statement, so it leaves the business
				// applicant bindings made so far untouched.
				statement.bindLong(10, readFinancialStatementType(reader));//financialStatementType
			} else if ("YearsInBusiness".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(11, reader.nextString());//yearsInBusiness
			} else if ("NumberOfEmployees".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(12, reader.nextString());//numberOfEmployees
			} else if ("BankName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(13, reader.nextString());//bankName
			} else if ("BankAccountNo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(14, reader.nextString());//bankAccountNo
			} else if ("BankContactName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(15, reader.nextString());//bankContactName
			} else if ("BankContactPhoneNo".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(16, reader.nextString());//bankContactPhoneNo
			} else if ("PreferredLanguage".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(17, reader.nextString());//preferredLanguage
			} else if ("PreferredContactMethod".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
				statement.bindString(18, reader.nextString());//preferredContactMethod
			} else {
				reader.skipValue();
			}
		} // end business objects
            
        reader.endObject();

        // Execute statement
        return statement.executeInsert();

    }

    /**
     * Inserts one financial statement type row and returns its id.
     */
    private long readFinancialStatementType(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(FinancialStatementTypeInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            // Unlike the other readers, this one matches snake_case keys, type_code and type_desc;
            // equalsIgnoreCase still allows any letter case.
            if ("type_code".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//type_code
            } else if ("type_desc".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//type_desc
            } else {
                reader.skipValue(); // in case we've deviated somehow from the correct response layout
            }
        }// end object
        reader.endObject();
        return statement.executeInsert();
    }

    /***********************************************************************
     *
     *                Begin Payment Calc References & Objects
     *
     ***********************************************************************/
    protected PaymentIds readPaymentCalcInfoDetails(JsonReader reader) throws Exception {

        // Reads the payment calculation object, inserting its Payments subtree first. It returns a
        // PaymentIds holding the retail and lease payment ids, plus the ids of the payments row
        // and of this row.
        final SQLiteStatement statement = getStatement(PaymentCalcInfoDetailsInsert.QUERY);


        // Stays null until a Payments object is read.
        PaymentIds ids = null;

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("ZipCodeUsedForCalculation".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());//zipCodeUsedForCalculation
            } else if ("IsTaxCapped".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//isTaxCapped
            } else if ("OtherFees".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindLong(3, reader.nextLong());//otherFees
            } else if ("TaxRate".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // TaxRate is the only value in this class read as a double, so a fractional rate
                // such as 7.25 is kept as is.
                statement.bindDouble(4, reader.nextDouble());//taxRate
            } else if ("Payments".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // readPayments inserts the payments row, and any retail and lease children, before
                // returning, so its id is ready to bind here.
                ids = readPayments(reader);//payments
                statement.bindLong(5, ids.paymentsId); // payments_table_id
            } else {
                reader.skipValue();
            }
        }// end while
        reader.endObject();
        // no payments object was read
        if (ids == null) {
            // Without a Payments object a default PaymentIds is used. Its Long.MAX_VALUE retail
            // and lease ids make readBody skip both sets of backfill updates.
            ids = new PaymentIds();
        }
        // The insert runs after the object is fully read, so parameter 5 is set whenever Payments
        // appeared, wherever it sat in the object.
        ids.paymentCalcInfoDetailsId = statement.executeInsert();
        return ids;
    }

    /**
     * Reads the Payments object. It inserts any retail and lease payment rows first and binds
     * their ids at parameters 1 and 2, then inserts the payments row and returns the three ids.
     */
    protected PaymentIds readPayments(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(PaymentsInsert.QUERY);

        // Every id starts at Long.MAX_VALUE, so a missing RetailPayment or LeasePayment keeps that
        // marker and readBody skips the matching backfill.
        PaymentIds ids = new PaymentIds();

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("RetailPayment".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                ids.retailPaymentId = readRetailPayment(reader);
                // The retail id is kept in ids for the retail backfill updates in readBody, as
                // well as bound here.
                statement.bindLong(1, ids.retailPaymentId); // retail_id
            } else if ("LeasePayment".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                ids.leasePaymentId = readLeasePayment(reader);
                statement.bindLong(2, ids.leasePaymentId);  // lease_id
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        // The payments row is inserted after both payment rows, so its two foreign keys point at
        // rows that already exist.
        ids.paymentsId = statement.executeInsert();
        return ids;
    }

	/**
	 * Inserts the retail payment row and returns its id. Its taxes, fees and incentive lists are
	 * inserted along the way with the placeholder, before this row exists, and readBody links them
	 * through the id returned here. All scalar fields are bound as text.
	 */
	protected long readRetailPayment(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(RetailPaymentInsert.QUERY);
   
    	reader.beginObject();
    	while(reader.hasNext()) {
       		final String nextName = reader.nextName();
			if ("APR".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(1, reader.nextString()); // retail_apr
			} else if ("DownPayment".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(2, reader.nextString()); // retail_down_payment
			} else if ("NetTradeIn".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(3, reader.nextString()); // retail_net_trade_in
			} else if ("DueAtSign".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(4, reader.nextString()); // retail_due_at_sign
			} else if ("LenderName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(5, reader.nextString()); // retail_lender_name
			} else if ("BranchName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(6, reader.nextString()); // retail_branch_name
			} else if ("SelfReportedCreditScore".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(7, reader.nextString()); // retail_self_reported_credit_score
			} else if ("CreditTier".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(8, reader.nextString()); // retail_credit_tier
			} else if ("Term".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(9, reader.nextString()); // retail_term
			} else if ("EstimatedMonthlyPayment".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                statement.bindString(10, reader.nextString()); // retail_estimated_monthly_payment
			} else if ("Taxes".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                readRetailTaxes(reader); // retail_taxes_table attached via TaxesUpdateRetail
			} else if ("Fees".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                readRetailFees(reader); // retail_fees_table attached via FeesUpdateRetail
			} else if ("StandardIncentive".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                readRetailStandardIncentive(reader); // retail_standard_incentive_table attached via StandardIncentiveUpdateRetail
			} else if ("OptionalIncentive".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek()) {
                readRetailOptionalIncentive(reader); // retail_optional_incentive_table attached via OptionalIncentiveUpdateRetail
			} else {
				reader.skipValue(); // in case we've deviated somehow from the correct response layout
			}
		}// end retail Payment
        reader.endObject(); // end Retail Payment
        return statement.executeInsert();
    }
 
    /**
     * Inserts one lease optional incentive row per element with the placeholder parent id, which
     * OptionalIncentiveUpdateLease later replaces. Description and Value are bound as text at 2
     * and 3.
     */
    private void readLeaseOptionalIncentive(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(LeaseOptionalIncentiveInsert.QUERY);

        reader.beginArray(); // begin lease optional Incentives array
        while(reader.hasNext()) {

            statement.clearBindings();
            statement.bindLong(1, _defaultId);

            reader.beginObject();
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Description".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//dESCRIPTION
                } else if ("Value".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//lEASE_OPTION_INC_VALUE
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            statement.executeInsert();
        }// end while
        reader.endArray();// end lease optional Incentives arrays returned

    }

    /**
     * Inserts one retail optional incentive row per element with the placeholder at parameter 1,
     * which OptionalIncentiveUpdateRetail later replaces with the retail payment id.
     */
    private void readRetailOptionalIncentive(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(RetailOptionalIncentiveInsert.QUERY);

        reader.beginArray(); // begin retail optional Incentives array
        while(reader.hasNext()) {

            statement.clearBindings();
            statement.bindLong(1, _defaultId);

            reader.beginObject();
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Description".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//dESCRIPTION
                } else if ("Value".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//rETAIL_OPTION_INC_VALUE
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            statement.executeInsert();
        }// end while
        reader.endArray();// end retail optional Incentives arrays returned

    }

    /**
     * Inserts one retail standard incentive row per element with the placeholder, later replaced
     * through StandardIncentiveUpdateRetail. Bindings are cleared and the placeholder bound again
     * for each element.
     */
    private void readRetailStandardIncentive(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(RetailStandardIncentiveInsert.QUERY);

        reader.beginArray(); // begin retail standard Incentives array
        while(reader.hasNext()) {

            statement.clearBindings();
            statement.bindLong(1, _defaultId);

            reader.beginObject();
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Description".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//dESCRIPTION
                } else if ("Value".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//rETAIL_STAND_INC_VALUE
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            statement.executeInsert();
        }// end while
        reader.endArray();// end retail standard Incentives arrays returned

    }

    /**
     * Inserts one lease standard incentive row per element with the placeholder, later replaced
     * through StandardIncentiveUpdateLease.
     */
    private void readLeaseStandardIncentive(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(LeaseStandardIncentiveInsert.QUERY);

        reader.beginArray(); // begin lease standard Incentives array
        while(reader.hasNext()) {

            statement.clearBindings();
            statement.bindLong(1, _defaultId);

            reader.beginObject();
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Description".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//dESCRIPTION
                } else if ("Value".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//lEASE_STAND_INC_VALUE
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            statement.executeInsert();
        }// end while
        reader.endArray();// end lease standard Incentives arrays returned

    }

    /**
     * Inserts one retail fee row per element with the placeholder parent id. Amount is bound as
     * text, so no numeric parsing happens here.
     */
    private void readRetailFees(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(RetailFeesInsert.QUERY);

        reader.beginArray(); // begin retail Fees array
        while(reader.hasNext()) {

            statement.clearBindings();
            statement.bindLong(1, _defaultId);

            reader.beginObject();
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Description".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//dESCRIPTION
                } else if ("Amount".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//rETAIL_FEES_AMOUNT
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            statement.executeInsert();
        }// end while
        reader.endArray();// end retail Fees arrays returned
    }

    /**
     * Inserts one lease fee row per element with the placeholder, later replaced through
     * FeesUpdateLease.
     */
    private void readLeaseFees(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(LeaseFeesInsert.QUERY);

        reader.beginArray(); // begin lease Fees array
        while(reader.hasNext()) {

            statement.clearBindings();
            statement.bindLong(1, _defaultId);

            reader.beginObject();
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Description".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//dESCRIPTION
                } else if ("Amount".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//lEASE_FEES_AMOUNT
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            statement.executeInsert();
        }// end while
        reader.endArray();// end lease Fees arrays returned

    }

    /**
     * Inserts one retail tax row per element: the placeholder parent at 1, then Description, Rate
     * and Amount as text at 2 to 4.
     */
    private void readRetailTaxes(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(RetailTaxesInsert.QUERY);

        reader.beginArray(); // begin retail Taxes array
        while(reader.hasNext()) {

            statement.clearBindings();
            statement.bindLong(1, _defaultId);

            reader.beginObject();
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Description".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//dESCRIPTION
                } else if ("Rate".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//rETAIL_TAXES_RATE
                } else if ("Amount".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(4, reader.nextString());//tAXES_AMOUNT
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            statement.executeInsert();
        }// end while
        reader.endArray();// end retail Taxes arrays returned
    }

    /**
     * Inserts one lease tax row per element with the same layout as readRetailTaxes, into a
     * separate table whose parent column is lease_payment_table_id.
     */
    private void readLeaseTaxes(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(LeaseTaxesInsert.QUERY);

        reader.beginArray(); // begin Lease Taxes array
        while(reader.hasNext()) {

            statement.clearBindings();
            statement.bindLong(1, _defaultId);

            reader.beginObject();
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Description".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//dESCRIPTION
                } else if ("Rate".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//lEASE_TAXES_RATE
                } else if ("Amount".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(4, reader.nextString());//tAXES_AMOUNT
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            statement.executeInsert();
        }// end while
        reader.endArray();// end lease Taxes arrays returned

    }

    /**
     * Inserts the lease payment row and returns its id. Its taxes, fees and incentive lists are
     * inserted first with the placeholder and linked by readBody once this id is known. All scalar
     * fields are bound as text.
     */
    protected long readLeasePayment(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(LeasePaymentInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("AnnualMileage".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString()); //annual_mileage
            } else if ("DownPayment".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());//lease_down_payment
            } else if ("NetTradeIn".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(3, reader.nextString());//lease_net_trade_in
            } else if ("DueAtSign".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(4, reader.nextString()); //lease_due_at_sign
            } else if ("LenderName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(5, reader.nextString());//lease_lender_name
            } else if ("BranchName".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(6, reader.nextString());//lease_branch_name
            } else if ("SelfReportedCreditScore".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(7, reader.nextString());//lease_self_reported_credit_score
            } else if ("CreditTier".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(8, reader.nextString());//lease_credit_tier
            } else if ("Term".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(9, reader.nextString());//lease_term
            } else if ("EstimatedMonthlyPayment".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(10, reader.nextString()); //lease_estimated_monthly_payment
            } else if ("MoneyFactor".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(11, reader.nextString());//lease_money_factor
            } else if ("AdditionalMileageFee".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(12, reader.nextString());//lease_additional_mileage_fee
            } else if ("SecurityDeposit".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(13, reader.nextString()); //lease_security_deposit
            } else if ("Taxes".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // Kept apart from the retail taxes because the lease rows are backfilled through a
                // different parent column.
                readLeaseTaxes(reader);//lease_taxes_table TaxesUpdateLease
            } else if ("Fees".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                readLeaseFees(reader);//lease_fees_table FeesUpdateLease
            } else if ("StandardIncentive".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // lease_standard_incentive_table attached via StandardIncentiveUpdateLease
                readLeaseStandardIncentive(reader);
            } else if ("OptionalIncentive".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // lease_optional_incentive_table attached via OptionalIncentiveUpdateLease
                readLeaseOptionalIncentive(reader);
            } else {
                reader.skipValue();
            }
        }// end lease Payment
        reader.endObject(); // end Lease Payment
        // Executed after the lease object closes, so nested lists already exist with the
        // placeholder when this row id is created.
        return statement.executeInsert();
    }


    /**
     * Inserts the prequalification details row and returns its id. BureauProvider and
     * FinalRuleResult are bound at 1 and 2.
     */
    protected long readPrequalificationDetails(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(PrequalificationDetailsInsert.QUERY);

        reader.beginObject();
        while(reader.hasNext()) {
            final String nextName = reader.nextName();
            if ("BureauProvider".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(1, reader.nextString());
            } else if ("FinalRuleResult".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                statement.bindString(2, reader.nextString());
            } else if ("PrimaryRules".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                // The rule lists are inserted right away with the placeholder, before the
                // prequalification row, which is inserted at the end of this method.
                readPrimaryRules(reader);
            } else if ("BureauRules".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                readBureauRules(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // readBody uses this id to repoint the primary and bureau rule rows after the lead insert.
        return statement.executeInsert();
    }

    /**
     * Inserts one primary rule row per array element: the placeholder at 1, then Value, Name,
     * Result and ApplicantType as text at 2 to 5.
     */
    protected void readPrimaryRules(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(PrimaryRulesInsert.QUERY);

        reader.beginArray(); // begin primary rules
        while(reader.hasNext()) {

            // Each element starts from cleared bindings so a rule missing a key stores NULL and
            // does not take the previous rule's value.
            statement.clearBindings(); // make sure statement is clear
            statement.bindLong(1, _defaultId); // set default uniqueid

            reader.beginObject(); // object in list
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Value".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString()); // value
                } else if ("Name".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString()); // name
                } else if ("Result".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(4, reader.nextString()); // result
                } else if ("ApplicantType".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {//applicant_type
                    statement.bindString(5, reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject(); // object in list

            // Execute statement
            statement.executeInsert();

        }// end primary rules
        reader.endArray(); // end primary rules
    }

    /**
     * Inserts one bureau rule row per element, with the same parameter layout as readPrimaryRules,
     * later repointed through BureauRulesUpdate.
     */
    protected void readBureauRules(JsonReader reader) throws Exception {

        final SQLiteStatement statement = getStatement(BureauRulesInsert.QUERY);

        reader.beginArray(); // begin bureau_rules
        while(reader.hasNext()) {

            statement.clearBindings(); // make sure statement is clear
            statement.bindLong(1, _defaultId);

            reader.beginObject(); // begin object in list
            while(reader.hasNext()) {
                final String nextName = reader.nextName();
                if ("Value".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(2, reader.nextString());//value
                } else if ("Name".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(3, reader.nextString());//bureauRuleName
                } else if ("Result".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(4, reader.nextString());//result
                }  else if ("ApplicantType".equalsIgnoreCase(nextName) && JsonToken.NULL != reader.peek() ) {
                    statement.bindString(5, reader.nextString());//applicant_type
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject(); // end Bureau Rules object
            statement.executeInsert();
        }
        reader.endArray(); // end bureau_rules
    }

    // Row ids of the payment objects read for one lead
    private class PaymentIds {
        /**
         * Long.MAX_VALUE in any of these means the corresponding object was not read. readBody
         * tests retailPaymentId and leasePaymentId against it before running the backfill updates.
         */
        private long retailPaymentId;
        private long leasePaymentId;
        private long paymentsId;
        private long paymentCalcInfoDetailsId;
        /**
         * All four ids start at the not-read marker. readPayments and readPaymentCalcInfoDetails
         * overwrite only the ids of rows they insert.
         */
        PaymentIds() {
            this.retailPaymentId = Long.MAX_VALUE;
            this.leasePaymentId = Long.MAX_VALUE;
            this.paymentsId = Long.MAX_VALUE;
            this.paymentCalcInfoDetailsId = Long.MAX_VALUE;
        }
    }

}
