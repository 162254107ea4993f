/*
 * Holds one document search as an immutable AutoValue value, made through its builder. builder()
 * starts every list empty, the page at 0 and the page size at 20, so a caller sets only the parts
 * it filters on. The list parts match the repeated query parameters of HttpTrackerApi.getDocuments
 * by name. Months, though, are Month values here and must become their numbers before that call.
 */
package io.toro.integrate.tracker;

import com.google.auto.value.AutoValue;

import java.time.LocalDate;
import java.time.Month;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A document search: a document matches when it matches every part that is set. An empty list or
 * a null part matches every document.
 */
@AutoValue
public abstract class SearchParam {

    public abstract @Nullable String query();

    public abstract List<String> internalIds();

    public abstract List<String> externalIds();

    public abstract List<String> documentTypeIds();

    public abstract List<String> stateNames();

    public abstract List<String> senderIds();

    public abstract List<String> receiverIds();

    public abstract List<Integer> years();

    public abstract List<Integer> days();

    /**
     * Month values, whereas the HTTP call takes their numbers 1 to 12.
     */
    public abstract List<Month> months();

    public abstract List<String> usernames();

    /**
     * With endDate, bounds the documents by date; either may stay null to leave that side open.
     */
    public abstract @Nullable LocalDate startDate();

    public abstract @Nullable LocalDate endDate();

    /**
     * From 0.
     */
    public abstract int page();

    /**
     * How many documents one page holds; 20 unless set.
     */
    public abstract int pageSize();

    /**
     * A search of the first page of 20 documents, with nothing set.
     */
    public static Builder builder() {
        // Every list starts empty because AutoValue's build() throws IllegalStateException for any
        // non-nullable property left unset. The query and both dates are @Nullable and so may stay
        // unset.
        return new AutoValue_SearchParam.Builder()
                .internalIds(List.of())
                .externalIds(List.of())
                .documentTypeIds(List.of())
                .stateNames(List.of())
                .senderIds(List.of())
                .receiverIds(List.of())
                .years(List.of())
                .days(List.of())
                .months(List.of())
                .usernames(List.of())
                .page(0)
                .pageSize(20);
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder query(String query);

        /**
         * AutoValue null-checks the setters of non-nullable properties, so pass an empty list, not
         * null, to filter on nothing.
         */
        public abstract Builder internalIds(List<String> internalIds);

        public abstract Builder externalIds(List<String> externalIds);

        public abstract Builder documentTypeIds(List<String> documentTypeIds);

        public abstract Builder stateNames(List<String> stateNames);

        public abstract Builder senderIds(List<String> senderIds);

        public abstract Builder receiverIds(List<String> receiverIds);

        public abstract Builder years(List<Integer> years);

        public abstract Builder days(List<Integer> days);

        public abstract Builder months(List<Month> months);

        public abstract Builder usernames(List<String> usernames);

        public abstract Builder startDate(LocalDate startDate);

        public abstract Builder endDate(LocalDate endDate);

        public abstract Builder page(int page);

        public abstract Builder pageSize(int pageSize);

        /**
         * On a builder from builder(), every required part is already set, so build() cannot fail
         * for a missing property.
         */
        public abstract SearchParam build();
    }
}
