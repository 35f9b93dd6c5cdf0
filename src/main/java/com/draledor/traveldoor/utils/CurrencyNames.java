/*
 * Builds two fixed lookup tables that map a three-letter currency code to a display name, one
 * table with Japanese names and one with English names, and fills both once while the class is
 * initialized. The Japanese map is created where it is declared and filled by the first static
 * block. The English map is a blank final that the second static block creates and fills. Java
 * runs field initializers and static blocks in source order, so both maps are complete before any
 * other class can read them. Both blocks put the same 156 codes in the same order, so a code
 * listed in one map is listed in the other, and get returns null for any code in neither.
 */
package com.draledor.traveldoor.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no methods and no instance state: everything is reached through the two static maps, so an
 * instance of this class offers nothing beyond what the class name already gives.
 */
public class CurrencyNames {

    /**
     * Code-to-Japanese-name table. Keys are upper-case codes and lookups match exactly and
     * case-sensitively, so get("USD") finds the US dollar entry while get("usd") gives null. The
     * final modifier fixes only which map the field refers to; the HashMap stays mutable, so a put
     * or remove by any caller changes what every other reader sees. Iterating gives no fixed
     * order, neither alphabetical nor the order written below.
     */
    public static final Map<String, String> japaneseNames = new HashMap<>();
    /**
     * Declared without an initializer, which makes it a blank final: the compiler requires exactly
     * one assignment to it in a static initializer, which the second static block provides.
     * Reading it by simple name before that assignment, or assigning it a second time, is rejected
     * at compile time. Class initialization finishes before any thread can use the class, so
     * readers on every thread see all entries put by both blocks.
     */
    public static final Map<String, String> englishNames;

    static {
        // This block must stay below the declaration that creates the map. Placed above it, the
        // call through the field would be an illegal forward reference and would not compile. A
        // code put twice keeps only the later value, because HashMap.put replaces the existing
        // mapping for an equal key.
        japaneseNames.put("AED" ,"アラブ首長国連邦ディルハム");
        japaneseNames.put("AFN" ,"アフガニー");
        japaneseNames.put("ALL" ,"アルバニア レク");
        japaneseNames.put("AMD" ,"アルメニア ドラム");
        japaneseNames.put("AOA" ,"クワンザ");
        japaneseNames.put("ARS" ,"アルゼンチン ペソ");
        japaneseNames.put("AUD" ,"オーストラリア ドル");
        japaneseNames.put("AWG" ,"アルバ ギルダー");
        japaneseNames.put("BDT" ,"バングラデシュ タカ");
        japaneseNames.put("BGN" ,"ブルガリア 新レフ");
        japaneseNames.put("BOB" ,"ボリビア ボリビアーノ");
        japaneseNames.put("BRL" ,"ブラジル レアル");
        japaneseNames.put("BTN" ,"ブータン ニュルタム");
        japaneseNames.put("CAD" ,"カナダ ドル");
        japaneseNames.put("CHF" ,"スイス フラン");
        japaneseNames.put("CLP" ,"チリ ペソ");
        japaneseNames.put("CNY" ,"中国人民元");
        japaneseNames.put("COP" ,"コロンビア ペソ");
        japaneseNames.put("CUC" ,"キューバ 兌換ペソ");
        japaneseNames.put("CZK" ,"チェコ コルナ");
        japaneseNames.put("DKK" ,"デンマーク クローネ");
        japaneseNames.put("EGP" ,"エジプト ポンド");
        japaneseNames.put("EUR" ,"ユーロ");
        japaneseNames.put("FJD" ,"フィジー諸島 ドル");
        japaneseNames.put("GBP" ,"英国ポンド");
        japaneseNames.put("HKD" ,"香港ドル");
        japaneseNames.put("HRK" ,"クロアチア クーナ");
        japaneseNames.put("HUF" ,"ハンガリー フォリント");
        japaneseNames.put("IDR" ,"インドネシア ルピア");
        japaneseNames.put("INR" ,"インド ルピー");
        japaneseNames.put("ISK" ,"アイスランド クローナ");
        japaneseNames.put("JOD" ,"ヨルダン ディナール");
        japaneseNames.put("JPY" ,"日本円");
        japaneseNames.put("KGS" ,"キルギスタン ソム");
        japaneseNames.put("KHR" ,"カンボジア リエル");
        japaneseNames.put("KPW" ,"北朝鮮 ウォン");
        japaneseNames.put("KRW" ,"韓国 ウォン");
        japaneseNames.put("KWD" ,"クウェート ディナール");
        japaneseNames.put("KZT" ,"カザフスタン テンゲ");
        japaneseNames.put("LAK" ,"ラオス キープ");
        japaneseNames.put("LKR" ,"スリランカ ルピー");
        japaneseNames.put("LTL" ,"リトアニア リタス");
        japaneseNames.put("LVL" ,"ラトビア ラッツ");
        japaneseNames.put("MMK" ,"ミャンマー チャット");
        japaneseNames.put("MNT" ,"モンゴル トグログ");
        japaneseNames.put("MOP" ,"マカオ パタカ");
        japaneseNames.put("MVR" ,"モルディブ諸島 ルフィア");
        japaneseNames.put("MXN" ,"メキシコ ペソ");
        japaneseNames.put("MYR" ,"マレーシア リンギット");
        japaneseNames.put("NOK" ,"ノルウェー クローネ");
        japaneseNames.put("NZD" ,"ニュージーランド ドル");
        japaneseNames.put("OMR" ,"オマーン リアル");
        japaneseNames.put("PGK" ,"パプアニューギニア キナ");
        japaneseNames.put("PHP" ,"フィリピン ペソ");
        japaneseNames.put("PKR" ,"パキスタン ルピー");
        japaneseNames.put("PLN" ,"ポーランド ズウォティ");
        japaneseNames.put("QAR" ,"カタール リアル");
        japaneseNames.put("RON" ,"ルーマニア レイ");
        japaneseNames.put("RUB" ,"ロシア ルーブル");
        japaneseNames.put("SAR" ,"サウジ リヤル");
        japaneseNames.put("SEK" ,"スウェーデン クローナ");
        japaneseNames.put("SGD" ,"シンガポール ドル");
        japaneseNames.put("THB" ,"タイ バーツ");
        japaneseNames.put("TJS" ,"タジキスタン ソモニ");
        japaneseNames.put("TMT" ,"トルクメニスタン マナト");
        japaneseNames.put("TRY" ,"新トルコリラ");
        japaneseNames.put("TVD" ,"ツバルドル");
        japaneseNames.put("TWD" ,"新台湾ドル");
        japaneseNames.put("UAH" ,"ウクライナ グリブナ");
        japaneseNames.put("USD" ,"米ドル");
        japaneseNames.put("VEF" ,"ベネズエラ ボリバル");
        japaneseNames.put("VND" ,"ベトナム ドン");
        japaneseNames.put("VUV" ,"バヌアツ バツ");
        japaneseNames.put("WST" ,"サモア タラ");
        // The XAF and XOF values differ only by the text inside the full-width parentheses, so any
        // code that cuts a name at its first parenthesis would give both codes the same label.
        japaneseNames.put("XAF" ,"CFA フラン（BEAC）");
        japaneseNames.put("XOF" ,"CFA フラン（BCEAO）");
        japaneseNames.put("XPF" ,"CFP フラン");
        japaneseNames.put("ZAR" ,"南アフリカ ランド");
        // The codes restart from the front of the alphabet here as a second run. Position has no
        // effect on lookups, because a HashMap places each key by its hash. A new code can go
        // anywhere in this block, provided the English block gets an entry with the same key.
        japaneseNames.put("AZN" ,"アゼルバイジャン マナト");
        japaneseNames.put("BAM" ,"ボスニア マルク");
        japaneseNames.put("BBD" ,"バルバドス ドル");
        japaneseNames.put("BHD" ,"バーレーン ディナール");
        japaneseNames.put("BIF" ,"ブルンジ フラン");
        japaneseNames.put("BMD" ,"バミューダ ドル");
        japaneseNames.put("BND" ,"ブルネイ ドル");
        japaneseNames.put("BSD" ,"バハマ ドル\t");
        japaneseNames.put("BWP" ,"ボツワナ プラ");
        japaneseNames.put("BYR" ,"ベラルーシ ルーブル");
        japaneseNames.put("BZD" ,"ベリーズ ドル");
        japaneseNames.put("CDF" ,"コンゴ フラン");
        japaneseNames.put("CRC" ,"コスタリカ コロン");
        japaneseNames.put("CUP" ,"キューバ ペソ");
        japaneseNames.put("CVE" ,"カーボベルデ エスクード");
        japaneseNames.put("DJF" ,"ジブチ フラン");
        japaneseNames.put("DOP" ,"ドミニカ ペソ");
        japaneseNames.put("DZD" ,"アルジェリア ディナール");
        japaneseNames.put("ERN" ,"エリトリア ナクファ\t");
        japaneseNames.put("ETB" ,"エチオピア ブル");
        japaneseNames.put("GEL" ,"グルジア ラリ");
        japaneseNames.put("GHS" ,"ガーナ セディ");
        japaneseNames.put("GIP" ,"ジブラルタル ポンド");
        japaneseNames.put("GMD" ,"ガンビア ダラシ");
        japaneseNames.put("GNF" ,"ギニア フラン");
        japaneseNames.put("GTQ" ,"グアテマラ ケツァル");
        japaneseNames.put("GYD" ,"ガイアナ ドル");
        japaneseNames.put("HNL" ,"ホンジュラス レンピラ");
        japaneseNames.put("HTG" ,"ハイチ グールド");
        japaneseNames.put("ILS" ,"イスラエル新シェケル");
        japaneseNames.put("IQD" ,"イラク ディナール");
        japaneseNames.put("IRR" ,"イラン リアル");
        japaneseNames.put("JMD" ,"ジャマイカ ドル");
        japaneseNames.put("KES" ,"ケニア シリング");
        japaneseNames.put("KMF" ,"コモロ フラン");
        japaneseNames.put("KYD" ,"ケイマン諸島 ドル");
        japaneseNames.put("LBP" ,"レバノン ポンド");
        japaneseNames.put("LRD" ,"リベリア ドル");
        japaneseNames.put("LSL" ,"レソト ロティ");
        japaneseNames.put("LYD" ,"リビア ディナール");
        japaneseNames.put("MAD" ,"モロッコ ディルハム");
        japaneseNames.put("MDL" ,"モルドバ レイ");
        japaneseNames.put("MGA" ,"マダガスカル アリアリ");
        japaneseNames.put("MKD" ,"マケドニア デナル");
        japaneseNames.put("MRO" ,"モーリタニア ウギア");
        japaneseNames.put("MUR" ,"モーリシャス ルピー");
        japaneseNames.put("MWK" ,"マラウィ クワチャ");
        japaneseNames.put("MZN" ,"モザンビーク メティカル");
        japaneseNames.put("NAD" ,"ナミビア ドル");
        japaneseNames.put("NGN" ,"ナイジェリア ナイラ");
        japaneseNames.put("NIO" ,"ニカラグア コルドバ オロ");
        japaneseNames.put("NPR" ,"ネパール ルピー");
        japaneseNames.put("PAB" ,"パナマ バルボア");
        japaneseNames.put("PEN" ,"ペルー 新ソル");
        japaneseNames.put("PYG" ,"パラグアイ グアラニ");
        japaneseNames.put("RSD" ,"ディナール (セルビア)");
        japaneseNames.put("RWF" ,"ルワンダ フラン");
        japaneseNames.put("SBD" ,"ソロモン諸島 ドル");
        japaneseNames.put("SCR" ,"セーシェル ルピー");
        // SDD and SDG are both present, as are VEB and VEF further on, so a lookup by either code
        // of each pair returns a name. The year range inside the value text is what tells the
        // dated entry apart from the other code's entry.
        japaneseNames.put("SDD" ,"スーダン ディナール (1992-2007)");
        japaneseNames.put("SDG" ,"スーダン ポンド");
        japaneseNames.put("SHP" ,"セントヘレナ島 ポンド");
        japaneseNames.put("SLL" ,"シエラレオネ レオン");
        japaneseNames.put("SOS" ,"ソマリア シリング");
        japaneseNames.put("SRD" ,"スリナム ドル");
        japaneseNames.put("STD" ,"サントメ・プリンシペ ドブラ");
        japaneseNames.put("SYP" ,"シリア ポンド");
        japaneseNames.put("SZL" ,"スワジランド リランゲニ");
        japaneseNames.put("TND" ,"チュニジア ディナール");
        japaneseNames.put("TOP" ,"トンガ パ・アンガ");
        japaneseNames.put("TTD" ,"トリニダードトバゴ ドル");
        japaneseNames.put("TZS" ,"タンザニア シリング");
        japaneseNames.put("UYU" ,"ウルグアイ ペソ");
        japaneseNames.put("UZS" ,"ウズベキスタン スム");
        japaneseNames.put("VEB" ,"ベネズエラ ボリバル (1871-2008)");
        japaneseNames.put("YER" ,"イエメン リアル");
        japaneseNames.put("XCD" ,"東カリブ ドル");
        // Last Japanese entry. The block holds 156 codes in total, and each one has a counterpart
        // at the same position in the English block below.
        japaneseNames.put("ZMW" ,"ザンビア クワチャ");

    }

    static {
        // The map starts at the default HashMap capacity of 16 and doubles each time its size
        // passes three quarters of the capacity. Filling all 156 entries therefore resizes it on
        // the 13th, 25th, 49th and 97th put, ending at a capacity of 256 with a threshold of 192.
        // Creating it here rather than at the declaration is what satisfies the blank-final rule
        // on the field.
        englishNames = new HashMap<>();
        englishNames.put("AED" ,"United Arab Emirates Dirham");
        englishNames.put("AFN" ,"Afghan Afghani");
        englishNames.put("ALL" ,"Albanian Lek");
        englishNames.put("AMD" ,"Armenian Dram");
        englishNames.put("AOA" ,"Angolan Kwanza");
        englishNames.put("ARS" ,"Argentine Peso");
        englishNames.put("AUD" ,"Australian Dollar");
        englishNames.put("AWG" ,"Aruban Florin");
        englishNames.put("BDT" ,"Bangladeshi Taka");
        englishNames.put("BGN" ,"Bulgarian Lev");
        englishNames.put("BOB" ,"Bolivian Boliviano");
        englishNames.put("BRL" ,"Brazilian Real");
        englishNames.put("BTN" ,"Bhutanese Ngultrum");
        englishNames.put("CAD" ,"Canadian Dollar");
        englishNames.put("CHF" ,"Swiss Franc");
        englishNames.put("CLP" ,"Chilean Peso");
        englishNames.put("CNY" ,"Chinese Yuan");
        englishNames.put("COP" ,"Colombian Peso");
        englishNames.put("CUC" ,"Cuban Convertible Peso");
        englishNames.put("CZK" ,"Czech Republic Koruna");
        englishNames.put("DKK" ,"Danish Krone");
        englishNames.put("EGP" ,"Egyptian Pound");
        englishNames.put("EUR" ,"Euro");
        englishNames.put("FJD" ,"Fijian Dollar");
        englishNames.put("GBP" ,"British Pound Sterling");
        englishNames.put("HKD" ,"Hong Kong Dollar");
        englishNames.put("HRK" ,"Croatian Kuna");
        englishNames.put("HUF" ,"Hungarian Forint");
        englishNames.put("IDR" ,"Indonesian Rupiah");
        englishNames.put("INR" ,"Indian Rupee");
        // Values such as Króna and Colón contain non-ASCII letters, and every Japanese value above
        // contains non-ASCII text. The compiler must therefore read this file in the encoding it
        // was saved in, for example UTF-8. With a mismatched encoding the file can still compile,
        // but the maps then hold garbled names.
        englishNames.put("ISK" ,"Icelandic Króna");
        englishNames.put("JOD" ,"Jordanian Dinar");
        englishNames.put("JPY" ,"Japanese Yen");
        englishNames.put("KGS" ,"Kyrgystani Som");
        englishNames.put("KHR" ,"Cambodian Riel");
        englishNames.put("KPW" ,"North Korean Won");
        englishNames.put("KRW" ,"South Korean Won");
        englishNames.put("KWD" ,"Kuwaiti Dinar");
        englishNames.put("KZT" ,"Kazakhstani Tenge");
        englishNames.put("LAK" ,"Laotian Kip");
        englishNames.put("LKR" ,"Sri Lankan Rupee");
        englishNames.put("LTL" ,"Lithuanian Litas");
        englishNames.put("LVL" ,"Latvian Lats");
        englishNames.put("MMK" ,"Myanma Kyat");
        englishNames.put("MNT" ,"Mongolian Tugrik");
        englishNames.put("MOP" ,"Macanese Pataca");
        englishNames.put("MVR" ,"Maldivian Rufiyaa");
        englishNames.put("MXN" ,"Mexican Peso");
        englishNames.put("MYR" ,"Malaysian Ringgit");
        englishNames.put("NOK" ,"Norwegian Krone");
        englishNames.put("NZD" ,"New Zealand Dollar");
        englishNames.put("OMR" ,"Omani Rial");
        englishNames.put("PGK" ,"Papua New Guinean Kina");
        englishNames.put("PHP" ,"Philippine Peso");
        englishNames.put("PKR" ,"Pakistani Rupee");
        englishNames.put("PLN" ,"Polish Zloty");
        englishNames.put("QAR" ,"Qatari Rial");
        englishNames.put("RON" ,"Romanian Leu");
        englishNames.put("RUB" ,"Russian Ruble");
        englishNames.put("SAR" ,"Saudi Riyal");
        englishNames.put("SEK" ,"Swedish Krona");
        englishNames.put("SGD" ,"Singapore Dollar");
        englishNames.put("THB" ,"Thai Baht");
        englishNames.put("TJS" ,"Tajikistani Somoni");
        englishNames.put("TMT" ,"Turkmenistani Manat");
        englishNames.put("TRY" ,"Turkish Lira");
        englishNames.put("TVD" ,"Tuvalu dollar");
        englishNames.put("TWD" ,"New Taiwan Dollar");
        englishNames.put("UAH" ,"Ukrainian Hryvnia");
        englishNames.put("USD" ,"US Dollar");
        englishNames.put("VEF" ,"Venezuelan Bolívar");
        englishNames.put("VND" ,"Vietnamese Dong");
        englishNames.put("VUV" ,"Vanuatu Vatu");
        englishNames.put("WST" ,"Samoan Tala");
        englishNames.put("XAF" ,"CFA Franc BEAC");
        englishNames.put("XOF" ,"CFA Franc BCEAO");
        englishNames.put("XPF" ,"CFP Franc");
        englishNames.put("ZAR" ,"South African Rand");
        // This starts the second run of codes, aligned one-for-one with the Japanese block's run
        // that also begins at AZN. Because both blocks use the same order, a missing or extra key
        // shows up as a shift in position when the blocks are compared side by side.
        englishNames.put("AZN" ,"Azerbaijani Manat");
        englishNames.put("BAM" ,"Bosnia-Herzegovina Convertible Mark");
        englishNames.put("BBD" ,"Barbadian Dollar");
        englishNames.put("BHD" ,"Bahraini Dinar");
        englishNames.put("BIF" ,"Burundian Franc");
        englishNames.put("BMD" ,"Bermudan Dollar");
        englishNames.put("BND" ,"Brunei Dollar");
        englishNames.put("BSD" ,"Bahamian Dollar");
        englishNames.put("BWP" ,"Botswanan Pula");
        englishNames.put("BYR" ,"Belarusian Ruble");
        englishNames.put("BZD" ,"Belize Dollar");
        englishNames.put("CDF" ,"Congolese Franc");
        englishNames.put("CRC" ,"Costa Rican Colón");
        englishNames.put("CUP" ,"Cuban Peso");
        englishNames.put("CVE" ,"Cape Verdean Escudo");
        englishNames.put("DJF" ,"Djiboutian Franc");
        englishNames.put("DOP" ,"Dominican Peso");
        englishNames.put("DZD" ,"Algerian Dinar");
        englishNames.put("ERN" ,"Eritrean Nakfa");
        englishNames.put("ETB" ,"Ethiopian Birr");
        englishNames.put("GEL" ,"Georgian Lari");
        englishNames.put("GHS" ,"Ghanaian Cedi");
        englishNames.put("GIP" ,"Gibraltar Pound");
        englishNames.put("GMD" ,"Gambian Dalasi");
        englishNames.put("GNF" ,"Guinean Franc");
        englishNames.put("GTQ" ,"Guatemalan Quetzal");
        englishNames.put("GYD" ,"Guyanaese Dollar");
        englishNames.put("HNL" ,"Honduran Lempira");
        englishNames.put("HTG" ,"Haitian Gourde");
        englishNames.put("ILS" ,"Israeli New Sheqel");
        englishNames.put("IQD" ,"Iraqi Dinar");
        englishNames.put("IRR" ,"Iranian Rial");
        englishNames.put("JMD" ,"Jamaican Dollar");
        englishNames.put("KES" ,"Kenyan Shilling");
        englishNames.put("KMF" ,"Comorian Franc");
        englishNames.put("KYD" ,"Cayman Islands Dollar");
        englishNames.put("LBP" ,"Lebanese Pound");
        englishNames.put("LRD" ,"Liberian Dollar");
        englishNames.put("LSL" ,"Lesotho Loti");
        englishNames.put("LYD" ,"Libyan Dinar");
        englishNames.put("MAD" ,"Moroccan Dirham");
        englishNames.put("MDL" ,"Moldovan Leu");
        englishNames.put("MGA" ,"Malagasy Ariary");
        englishNames.put("MKD" ,"Macedonian Denar");
        englishNames.put("MRO" ,"Mauritanian Ouguiya");
        englishNames.put("MUR" ,"Mauritian Rupee");
        englishNames.put("MWK" ,"Malawian Kwacha");
        englishNames.put("MZN" ,"Mozambican Metical");
        englishNames.put("NAD" ,"Namibian Dollar");
        englishNames.put("NGN" ,"Nigerian Naira");
        englishNames.put("NIO" ,"Nicaraguan Córdoba");
        englishNames.put("NPR" ,"Nepalese Rupee");
        englishNames.put("PAB" ,"Panamanian Balboa");
        englishNames.put("PEN" ,"Peruvian Nuevo Sol");
        englishNames.put("PYG" ,"Paraguayan Guarani");
        englishNames.put("RSD" ,"Serbian Dinar");
        englishNames.put("RWF" ,"Rwandan Franc");
        englishNames.put("SBD" ,"Solomon Islands Dollar");
        englishNames.put("SCR" ,"Seychellois Rupee");
        // As in the Japanese map, the dated text separates SDD from SDG, and later VEB from VEF.
        // The key itself stays the plain three-letter code, so callers look up either code without
        // any date.
        englishNames.put("SDD" ,"Sudanese Dinar (1992-2007)");
        englishNames.put("SDG" ,"Sudanese Pound");
        englishNames.put("SHP" ,"Saint Helena Pound");
        englishNames.put("SLL" ,"Sierra Leonean Leone");
        englishNames.put("SOS" ,"Somali Shilling");
        englishNames.put("SRD" ,"Surinamese Dollar");
        englishNames.put("STD" ,"São Tomé and Príncipe Dobra");
        englishNames.put("SYP" ,"Syrian Pound");
        englishNames.put("SZL" ,"Swazi Lilangeni");
        englishNames.put("TND" ,"Tunisian Dinar");
        // The value contains a modifier letter before the second a, so comparing it with a
        // plain-ASCII spelling of the same name gives false.
        englishNames.put("TOP" ,"Tongan Paʻanga");
        englishNames.put("TTD" ,"Trinidad and Tobago Dollar");
        englishNames.put("TZS" ,"Tanzanian Shilling");
        englishNames.put("UYU" ,"Uruguayan Peso");
        englishNames.put("UZS" ,"Uzbekistan Som");
        englishNames.put("VEB" ,"Venezuelan Bolívar (1871-2008)");
        englishNames.put("YER" ,"Yemeni Rial");
        englishNames.put("XCD" ,"East Caribbean Dollar");
        // Final English entry. A code added to only one of the two blocks makes get on the other
        // map return null for it. A caller that shows both languages for one code would then get a
        // name in one language and null in the other.
        englishNames.put("ZMW" ,"Zambian Kwacha");
    }


}
