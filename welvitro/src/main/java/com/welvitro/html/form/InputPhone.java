package com.welvitro.html.form;

/**
 * HTML input for phone numbers.
 * To avoid micro-managing phone numbers and countries, this input is forgiving,
 * it just checks that the number has at least 6 and no more than 20 characters.
 */
public class InputPhone extends InputText {

    /**
     * Constructs a new phone input, with a further restriction on length.
     */
    public InputPhone() {
        // Accepts 6 to 20 characters. Only the length is checked here.
        setMinLength(6);
        setMaxLength(20);
    }

}
