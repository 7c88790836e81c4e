/*
 * Gson response listing currencies. The count field is read from the JSON, but only the list has a
 * getter.
 */
package pro.bradazo.carmonitor.api.results;

import java.util.List;

public class GetCurrenciesResult {
    private int count;

    private List<Currency> data;

    public List<Currency> getData() {
        return data;
    }


    /**
     * One currency with its numeric id, code and symbol. All three are filled by Gson from
     * matching JSON keys.
     */
    public static class Currency {
        private int id;
        private String code;
        private String symbol;

        public int getId() {
            return id;
        }

        /**
         * Returns the symbol, so any display built from toString shows it. The result is null if
         * the JSON had no symbol.
         */
        @Override
        public String toString() {
            return symbol;
        }

        public String getCode() {
            return code;
        }
    }
}
