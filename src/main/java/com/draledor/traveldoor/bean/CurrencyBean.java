package com.draledor.traveldoor.bean;

/**
 * A currency the flight prices can be shown in, with its formatting.
 */
public class CurrencyBean {

	private String code;
	private String symbol;
	private String thousandsSeparator;
	private String decimalSeparator;
	private boolean symbolOnLeft;
	private String spaceBetweenAmountAndSymbol;
	private String roundingCoefficient;
	private int decimalDigits;

	public CurrencyBean(String code, String symbol, String thousandsSeparator, String decimalSeparator, boolean symbolOnLeft, String spaceBetweenAmountAndSymbol, String roundingCoefficient, int decimalDigits) {
		this.code = code;
		this.symbol = symbol;
		this.thousandsSeparator = thousandsSeparator;
		this.decimalSeparator = decimalSeparator;
		this.symbolOnLeft = symbolOnLeft;
		this.spaceBetweenAmountAndSymbol = spaceBetweenAmountAndSymbol;
		this.roundingCoefficient = roundingCoefficient;
		this.decimalDigits = decimalDigits;
	}

	public String getCode() {
		return code;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getThousandsSeparator() {
		return thousandsSeparator;
	}

	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public boolean isSymbolOnLeft() {
		return symbolOnLeft;
	}

}
