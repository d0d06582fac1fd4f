/*
 * Turns a double into text with four fixed decimals, and for a known numeric currency id adds that
 * id's code after a space. The constructor fills an id-to-code table once per instance, and each
 * format call only reads that table, so the table must be complete before the first call. The code
 * is added to the format pattern handed to NumberFormatter, not joined onto the formatted number.
 * Ids with no table entry, and id 1, take a plainer path that returns the bare number.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.NumberFormatter;
import com.aspose.diagram.support.StringHelper;

import java.util.HashMap;

/**
 * Formats a number with four decimals, followed by a currency code looked up by numeric id.
 */
class CurrencyFormatter{
    /**
     * The raw map is keyed by boxed Integer, and the int ids passed to containsKey and get box the
     * same way, so lookups match.
     */
    private HashMap currencyNames;

    /**
     * Each instance builds its own table, so creating one costs about 180 map insertions, and
     * separate instances share no state.
     */
    public CurrencyFormatter(){
        // The map must exist before populateCurrencies runs, because that method calls put on this
        // field directly and would fail on a null map.
        currencyNames = new HashMap();
        // The table is complete once the constructor returns, and nothing else in the class writes
        // to it afterwards.
        populateCurrencies();
    }

    /** formats floating point number according to the specified currency. */
    public String format(double number, int currencyLocaleID){
        // This starting value is never returned, since both branches below assign formatted before
        // the return.
        String formatted = "";
        // The pattern has no grouping comma and four fixed zeros after the point, so the number
        // part always carries exactly four decimals however the value is passed in.
        String format = "###0.0000";
        // Id 1 maps to "XXX" but is excluded here, so it formats like an unknown id: the plain
        // number with no code. For id 11 the pattern becomes "###0.0000 USD".
        if (currencyLocaleID != 1 && currencyNames.containsKey(currencyLocaleID)){
            // The cast is needed because the raw map hands back Object; every value that
            // populateCurrencies stores is a String, so the cast holds for any key that passed
            // containsKey.
            String currencyTag = (String)currencyNames.get(currencyLocaleID);
            // The code goes into the pattern text after a single space, so the output has one
            // space between the number and a code such as EUR.
            formatted = NumberFormatter.format(number, format + " " + currencyTag);
            // Commas become dots only on this branch; the plain branch keeps whatever separator
            // NumberFormatter produces.
            formatted = StringHelper.replace(formatted, ",", ".");
        } else{
            // This path adds no currency code and leaves commas as they are, so its separator may
            // differ from the dotted output of the branch above.
            formatted = NumberFormatter.format(number, format);
        }
        // The result is never null, because each branch stores the string that NumberFormatter
        // returns.
        return formatted;
    }

    /**
     * Ids run from 0 to 50 and from 56 to 200. Ids 51 to 55, and any id outside these ranges, fall
     * back to the plain number. Id 0 maps to "SYS", and that code is appended literally like any
     * other.
     */
    private void populateCurrencies(){
        // The keys here are 0, 1, 10 to 50 and 56 to 200, each put exactly once, so no entry
        // overwrites another.
        currencyNames.put(0, "SYS");
        currencyNames.put(1, "XXX");
        // Ids 2 to 9 have no entry, so like ids 51 to 55 they take the plain-number branch in
        // format.
        currencyNames.put(10, "EUR");
        currencyNames.put(11, "USD");
        currencyNames.put(12, "ATS");
        currencyNames.put(13, "AUD");
        currencyNames.put(14, "BEF");
        currencyNames.put(15, "CAD");
        currencyNames.put(16, "CHF");
        currencyNames.put(17, "CNY");
        currencyNames.put(18, "DEM");
        currencyNames.put(19, "DKK");
        currencyNames.put(20, "ESP");
        currencyNames.put(21, "FIM");
        currencyNames.put(22, "FRF");
        currencyNames.put(23, "GBP");
        currencyNames.put(24, "GRD");
        currencyNames.put(25, "HKD");
        currencyNames.put(26, "HUF");
        currencyNames.put(27, "IDR");
        currencyNames.put(28, "IEP");
        currencyNames.put(29, "ILS");
        currencyNames.put(30, "ITL");
        currencyNames.put(31, "JPY");
        currencyNames.put(32, "KRW");
        currencyNames.put(33, "LUF");
        currencyNames.put(34, "MXN");
        currencyNames.put(35, "MYR");
        currencyNames.put(36, "NLG");
        currencyNames.put(37, "NOK");
        currencyNames.put(38, "NZD");
        currencyNames.put(39, "PHP");
        currencyNames.put(40, "PLZ");
        currencyNames.put(41, "PTE");
        currencyNames.put(42, "ROL");
        currencyNames.put(43, "RUR");
        currencyNames.put(44, "SEK");
        currencyNames.put(45, "SGD");
        currencyNames.put(46, "THB");
        currencyNames.put(47, "TWD");
        currencyNames.put(48, "XEU");
        currencyNames.put(49, "YUN");
        currencyNames.put(50, "ZAR");
        // The keys resume at 56 after the gap, and each step after that adds 1 up to 200.
        currencyNames.put(56, "ARS");
        currencyNames.put(57, "BMD");
        currencyNames.put(58, "BOB");
        currencyNames.put(59, "BRR");
        currencyNames.put(60, "BSD");
        currencyNames.put(61, "CLP");
        currencyNames.put(62, "COP");
        currencyNames.put(63, "CRC");
        currencyNames.put(64, "CZK");
        currencyNames.put(65, "DOP");
        currencyNames.put(66, "ECS");
        currencyNames.put(67, "EGP");
        currencyNames.put(68, "HNL");
        currencyNames.put(69, "INR");
        currencyNames.put(70, "JMD");
        currencyNames.put(71, "JOD");
        currencyNames.put(72, "KWD");
        currencyNames.put(73, "MOP");
        currencyNames.put(74, "NIO");
        currencyNames.put(75, "PAB");
        currencyNames.put(76, "PEN");
        currencyNames.put(77, "PKR");
        currencyNames.put(78, "PYG");
        currencyNames.put(79, "SAR");
        currencyNames.put(80, "SIT");
        currencyNames.put(81, "SKK");
        currencyNames.put(82, "SVC");
        currencyNames.put(83, "TRY");
        currencyNames.put(84, "TTD");
        currencyNames.put(85, "UYU");
        currencyNames.put(86, "VEB");
        currencyNames.put(87, "VND");
        currencyNames.put(88, "BRL");
        currencyNames.put(89, "PLN");
        currencyNames.put(90, "RUB");
        currencyNames.put(91, "YUM");
        currencyNames.put(92, "BYB");
        currencyNames.put(93, "UAH");
        currencyNames.put(94, "AFA");
        currencyNames.put(95, "ALL");
        currencyNames.put(96, "DZD");
        currencyNames.put(97, "ADP");
        currencyNames.put(98, "AOA");
        currencyNames.put(99, "XCD");
        currencyNames.put(100, "AMD");
        currencyNames.put(101, "AWG");
        currencyNames.put(102, "AZM");
        currencyNames.put(103, "BHD");
        currencyNames.put(104, "BDT");
        currencyNames.put(105, "BBD");
        currencyNames.put(106, "BYR");
        currencyNames.put(107, "BZD");
        currencyNames.put(108, "XOF");
        currencyNames.put(109, "BTN");
        currencyNames.put(110, "BAM");
        currencyNames.put(111, "BWP");
        currencyNames.put(112, "BND");
        currencyNames.put(113, "BGL");
        currencyNames.put(114, "BGN");
        currencyNames.put(115, "BIF");
        currencyNames.put(116, "KHR");
        currencyNames.put(117, "XAF");
        currencyNames.put(118, "CVE");
        currencyNames.put(119, "KYD");
        currencyNames.put(120, "KMF");
        currencyNames.put(121, "CDF");
        currencyNames.put(122, "HRK");
        currencyNames.put(123, "CUP");
        currencyNames.put(124, "CYP");
        currencyNames.put(125, "DJF");
        currencyNames.put(126, "TPE");
        currencyNames.put(127, "ERN");
        currencyNames.put(128, "EEK");
        currencyNames.put(129, "ETB");
        currencyNames.put(130, "FKP");
        currencyNames.put(131, "FJD");
        currencyNames.put(132, "XPF");
        currencyNames.put(133, "GMD");
        currencyNames.put(134, "GEL");
        currencyNames.put(135, "GHC");
        currencyNames.put(136, "GIP");
        currencyNames.put(137, "GTQ");
        currencyNames.put(138, "GNF");
        currencyNames.put(139, "GWP");
        currencyNames.put(140, "GYD");
        currencyNames.put(141, "HTG");
        currencyNames.put(142, "ISK");
        currencyNames.put(143, "IRR");
        currencyNames.put(144, "IQD");
        currencyNames.put(145, "KZT");
        currencyNames.put(146, "KES");
        currencyNames.put(147, "KPW");
        currencyNames.put(148, "KGS");
        currencyNames.put(149, "LAK");
        currencyNames.put(150, "LVL");
        currencyNames.put(151, "LBP");
        currencyNames.put(152, "LSL");
        currencyNames.put(153, "LRD");
        currencyNames.put(154, "LYD");
        currencyNames.put(155, "LTL");
        currencyNames.put(156, "MKD");
        currencyNames.put(157, "MGF");
        currencyNames.put(158, "MWK");
        currencyNames.put(159, "MVR");
        currencyNames.put(160, "MTL");
        currencyNames.put(161, "MRO");
        currencyNames.put(162, "MUR");
        currencyNames.put(163, "MDL");
        currencyNames.put(164, "MNT");
        currencyNames.put(165, "MAD");
        currencyNames.put(166, "MZM");
        currencyNames.put(167, "MMK");
        currencyNames.put(168, "NAD");
        currencyNames.put(169, "NPR");
        currencyNames.put(170, "ANG");
        currencyNames.put(171, "NGN");
        currencyNames.put(172, "OMR");
        currencyNames.put(173, "PGK");
        currencyNames.put(174, "QAR");
        currencyNames.put(175, "RWF");
        currencyNames.put(176, "SHP");
        currencyNames.put(177, "WST");
        currencyNames.put(178, "STD");
        currencyNames.put(179, "SCR");
        currencyNames.put(180, "SLL");
        currencyNames.put(181, "SBD");
        currencyNames.put(182, "SOS");
        currencyNames.put(183, "LKR");
        currencyNames.put(184, "SDD");
        currencyNames.put(185, "SRG");
        currencyNames.put(186, "SZL");
        currencyNames.put(187, "SYP");
        currencyNames.put(188, "TJR");
        currencyNames.put(189, "TJS");
        currencyNames.put(190, "TZS");
        currencyNames.put(191, "TOP");
        currencyNames.put(192, "TND");
        currencyNames.put(193, "TMM");
        currencyNames.put(194, "UGX");
        currencyNames.put(195, "AED");
        currencyNames.put(196, "UZS");
        currencyNames.put(197, "VUV");
        currencyNames.put(198, "YER");
        currencyNames.put(199, "ZMK");
        // The largest key is 200, so an id of 201 or above, or any negative id, fails containsKey
        // and formats without a code.
        currencyNames.put(200, "ZWD");
    }

}
