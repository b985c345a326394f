/*
 * Static helpers for a form-driven Android client. They build HTML option lists, parse a bracketed
 * query string into nested maps, convert between epoch seconds and date text, check required
 * fields and map HTTP status codes to Italian messages. Option builders read either the built-in
 * "CODE | Name" country table or a caller's list of maps, emit one option per entry and flag the
 * entry that matches the selected string. paramQueryToDictionary turns keys like tappe[0][citta]
 * into a list of row maps under "tappe", the same shape that preCheckRequiredField and
 * coerenceRequiredCheck walk when they build an error string. The only shared state is the static
 * dub instance used for debug output.
 */
package it.garnerix.unitadicrisi;

import android.annotation.SuppressLint;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpStatus;

import evriLia.pooelDubugUtility;

public class PMAserviceMethod {
    /**
     * Shared by all methods; its debug(label, value) calls appear only in timeStampNow and
     * preCheckRequiredField.
     */
    static pooelDubugUtility dub = new pooelDubugUtility();
    /// addOption
    public static String addOptionIsoNation(){
        // Builds one option per entry of isoCode_Nation, in table order, with the code as value
        // and the name as label; nothing is marked selected.
        String option = "";
        String[] spl;
        ArrayList<?> nation = PMAserviceMethod.isoCode_Nation();
        for (int i = 0;i<nation.size();i++){
            if (nation.get(i)!=null){
                // The separator is a regex for space, pipe, space, so "ITA | Italia" gives spl[0]
                // "ITA" and spl[1] "Italia"; every table entry must contain it for spl[1] to
                // exist.
                spl = nation.get(i).toString().split(" \\| ");
                option += "<option value=\""+spl[0]+"\">"+spl[1]+"</option>";
            }
        }
        return option;
    }
    
    public static String addOptionIsoNationOver(ArrayList<?> nat){
        String option = "";
        if (nat!=null && nat.size()!=0){
            for (int i = 0;i<nat.size();i++){
                if (nat.get(i)!=null){
                    @SuppressWarnings("unchecked")
					Map<String,String> entry = (Map<String,String>)nat.get(i);
                	// Entries of nat are maps read by the keys "codiceIso" and "nome", and null
                	// elements are skipped. A map lacking either key puts the text "null" into the
                	// option, as Java string concatenation does; a null or empty nat falls back to
                	// the built-in table.
                	String codIso = entry.get("codiceIso");
                	String nameIso = entry.get("nome");
                	option += "<option value=\""+codIso+"\">"+nameIso+"</option>";
                }
            }
        } else {
        	option = addOptionIsoNation();
        }
        return option;
    }
    
    /// detectNameNational
    public static String detectNameNationalOver(String iso,ArrayList<?> nat){
        // Looks iso up in nat when nat has entries, else in the built-in table, and returns the
        // matching name. When nothing matches, iso comes back unchanged, e.g. "XYZ" gives "XYZ". A
        // non-empty nat that lacks the code does not fall back to the table.
        if (nat!=null && nat.size() > 0){
         	for (int i = 0;i<nat.size();i++){
            	if (nat.get(i)!=null){
            		@SuppressWarnings("unchecked")
					Map<String,String> entry = (Map<String,String>)nat.get(i);
                	String codIso = entry.get("codiceIso");
                	String nameIso = entry.get("nome");
                	// codIso is the receiver of equals, so each non-null entry must carry
                	// "codiceIso"; a null iso simply never matches.
                	if (codIso.equals(iso)) {
                		// Only the first match is used; the break ends the scan.
                		iso = ""+nameIso;
                		break;
                	}
            	}
         	}
        } else {
        	ArrayList<?> nation = PMAserviceMethod.isoCode_Nation();
         	for (int i = 0;i<nation.size();i++){
         		String[] spl = nation.get(i).toString().split(" \\| ");
         		if (spl[0].equals(iso)) {
         			iso = spl[1];
         			break;
         		}
         	}
        }

        return iso;
    }
    
    public static String detectNameNational(String iso){
        // Same lookup as the fallback branch of detectNameNationalOver: "ITA" gives "Italia",
        // while an unknown or null code is returned as passed.
        ArrayList<?> nation = PMAserviceMethod.isoCode_Nation();
        String[] spl;
        for (int i = 0;i<nation.size();i++){
            spl = nation.get(i).toString().split(" \\| ");
            if (spl[0].equals(iso)) {
                iso = spl[1];
                break;
            }
        }
        return iso;
    }
    
    /// return array ISOCODE | NATION
    public static ArrayList<?> isoCode_Nation(){

        // A new list is built on each call, so a caller may change it without affecting later
        // calls. Entries are "CODE | Name" with three-letter codes in alphabetical order and
        // Italian names; every lookup in this class splits on " | " and depends on that form.
        return new ArrayList<String>(Arrays.asList(
                "ABW | Aruba",
                "AFG | Afghanistan",
                "AGO | Angola",
                "AIA | Anguilla",
                "ALA | Isole Åland",
                "ALB | Albania",
                "AND | Andorra",
                "ARE | Emirati Arabi Uniti",
                "ARG | Argentina",
                "ARM | Armenia",
                "ASM | Samoa Americane",
                "ATA | Antartide",
                "ATF | Territori francesi meridionali",
                "ATG | Antigua e Barbuda",
                "AUS | Australia",
                "AUT | Austria",
                "AZE | Azerbaigian",
                "BDI | Burundi",
                "BEL | Belgio",
                "BEN | Benin",
                "BES | Isole BES",
                "BFA | Burkina Faso",
                "BGD | Bangladesh",
                "BGR | Bulgaria",
                "BHR | Bahrain",
                "BHS | Bahamas",
                "BIH | Bosnia ed Erzegovina",
                "BLM | Saint-Barthélemy",
                "BLR | Bielorussia",
                "BLZ | Belize",
                "BMU | Bermuda",
                "BOL | Bolivia",
                "BRA | Brasile",
                "BRB | Barbados",
                "BRN | Brunei",
                "BTN | Bhutan",
                "BVT | Isola Bouvet",
                "BWA | Botswana",
                "CAF | Repubblica Centrafricana",
                "CAN | Canada",
                "CCK | Isole Cocos e Keeling",
                "CHE | Svizzera",
                "CHL | Cile",
                "CHN | Cina",
                "CIV | Costa d'Avorio",
                "CMR | Camerun",
                "COD | Repubblica Democratica del Congo",
                "COG | Repubblica del Congo",
                "COK | Isole Cook",
                "COL | Colombia",
                "COM | Comore",
                "CPV | Capo Verde",
                "CRI | Costa Rica",
                "CUB | Cuba",
                "CUW | Curaçao",
                "CXR | Isola di Natale",
                "CYM | Isole Cayman",
                "CYP | Cipro",
                "CZE | Repubblica Ceca",
                "DEU | Germania",
                "DJI | Gibuti",
                "DMA | Dominica",
                "DNK | Danimarca",
                "DOM | Repubblica Dominicana",
                "DZA | Algeria",
                "ECU | Ecuador",
                "EGY | Egitto",
                "ERI | Eritrea",
                "ESH | Sahara Occidentale",
                "ESP | Spagna",
                "EST | Estonia",
                "ETH | Etiopia",
                "FIN | Finlandia",
                "FJI | Figi",
                "FLK | Isole Falkland",
                "FRA | Francia",
                "FRO | Isole Fær Øer",
                "FSM | Stati Federati di Micronesia",
                "GAB | Gabon",
                "GBR | Regno Unito",
                "GEO | Georgia",
                "GGY | Guernsey",
                "GHA | Ghana",
                "GIB | Gibilterra",
                "GIN | Guinea",
                "GLP | Guadalupa",
                "GMB | Gambia",
                "GNB | Guinea-Bissau",
                "GNQ | Guinea Equatoriale",
                "GRC | Grecia",
                "GRD | Grenada",
                "GRL | Groenlandia",
                "GTM | Guatemala",
                "GUF | Guiana Francese",
                "GUM | Guam",
                "GUY | Guyana",
                "HKG | Hong Kong",
                "HMD | Isole Heard e McDonald",
                "HND | Honduras",
                "HRV | Croazia",
                "HTI | Haiti",
                "HUN | Ungheria",
                "IDN | Indonesia",
                "IMN | Isola di Man",
                "IND | India",
                "IOT | Territorio Britannico Oceano Indiano",
                "IRL | Irlanda",
                "IRN | Iran",
                "IRQ | Iraq",
                "ISL | Islanda",
                "ISR | Israele",
                "ITA | Italia",
                "JAM | Giamaica",
                "JEY | Jersey",
                "JOR | Giordania",
                "JPN | Giappone",
                "KAZ | Kazakistan",
                "KEN | Kenya",
                "KGZ | Kirghizistan",
                "KHM | Cambogia",
                "KIR | Kiribati",
                "KNA | Saint Kitts e Nevis",
                "KOR | Corea del Sud",
                "KWT | Kuwait",
                "LAO | Laos",
                "LBN | Libano",
                "LBR | Liberia",
                "LBY | Libia",
                "LCA | Santa Lucia",
                "LIE | Liechtenstein",
                "LKA | Sri Lanka",
                "LSO | Lesotho",
                "LTU | Lituania",
                "LUX | Lussemburgo",
                "LVA | Lettonia",
                "MAC | Macao",
                "MAF | Saint-Martin",
                "MAR | Marocco",
                "MCO | Principato di Monaco",
                "MDA | Moldavia",
                "MDG | Madagascar",
                "MDV | Maldive",
                "MEX | Messico",
                "MHL | Isole Marshall",
                "MKD | Macedonia",
                "MLI | Mali",
                "MLT | Malta",
                "MMR | Myanmar",
                "MNE | Montenegro",
                "MNG | Mongolia",
                "MNP | Isole Marianne Settentrionali",
                "MOZ | Mozambico",
                "MRT | Mauritania",
                "MSR | Montserrat",
                "MTQ | Martinica",
                "MUS | Mauritius",
                "MWI | Malawi",
                "MYS | Malesia",
                "MYT | Mayotte-Mahorè",
                "NAM | Namibia",
                "NCL | Nuova Caledonia",
                "NER | Niger",
                "NFK | Isola Norfolk",
                "NGA | Nigeria",
                "NIC | Nicaragua",
                "NIU | Niue",
                "NLD | Paesi Bassi",
                "NOR | Norvegia",
                "NPL | Nepal",
                "NRU | Nauru",
                "NZL | Nuova Zelanda",
                "OMN | Oman",
                "PAK | Pakistan",
                "PAN | Panamá",
                "PCN | Isole Pitcairn",
                "PER | Perù",
                "PHL | Filippine",
                "PLW | Palau",
                "PNG | Papua Nuova Guinea",
                "POL | Polonia",
                "PRI | Porto Rico",
                "PRK | Corea del Nord",
                "PRT | Portogallo",
                "PRY | Paraguay",
                "PSE | Stato di Palestina",
                "PYF | Polinesia Francese",
                "QAT | Qatar",
                "REU | Réunion",
                "ROU | Romania",
                "RUS | Russia",
                "RWA | Ruanda",
                "SAU | Arabia Saudita",
                "SDN | Sudan",
                "SEN | Senegal",
                "SGP | Singapore",
                "SGS | Georgia del Sud e isole Sandwich",
                "SHN | Sant'Elena, Ascensione e Tristan da Cunha",
                "SJM | Svalbard e Jan Mayen",
                "SLB | Isole Salomone",
                "SLE | Sierra Leone",
                "SLV | El Salvador",
                "SMR | San Marino",
                "SOM | Somalia",
                "SPM | Saint-Pierre e Miquelon",
                "SRB | Serbia",
                "SSD | Sudan del Sud",
                "STP | São Tomé e Príncipe",
                "SUR | Suriname",
                "SVK | Slovacchia",
                "SVN | Slovenia",
                "SWE | Svezia",
                "SWZ | Swaziland",
                "SXM | Sint Maarten",
                "SYC | Seychelles",
                "SYR | Siria",
                "TCA | Isole Turks e Caicos",
                "TCD | Ciad",
                "TGO | Togo",
                "THA | Thailandia",
                "TJK | Tagikistan",
                "TKL | Tokelau",
                "TKM | Turkmenistan",
                "TLS | Timor Est",
                "TON | Tonga",
                "TTO | Trinidad e Tobago",
                "TUN | Tunisia",
                "TUR | Turchia",
                "TUV | Tuvalu",
                "TWN | Repubblica di Cina (Taiwan)",
                "TZA | Tanzania",
                "UGA | Uganda",
                "UKR | Ucraina",
                "UMI | Isole minori degli Stati Uniti",
                "URY | Uruguay",
                "USA | Stati Uniti d'America",
                "UZB | Uzbekistan",
                "VAT | Vaticano",
                "VCT | Saint Vincent e Grenadine",
                "VEN | Venezuela",
                "VGB | Isole Vergini Britanniche",
                "VIR | Isole Vergini Statunitensi",
                "VNM | Vietnam",
                "VUT | Vanuatu",
                "WLF | Wallis e Futuna",
                "WSM | Samoa",
                "YEM | Yemen",
                "ZAF | Sudafrica",
                "ZMB | Zambia",
                "ZWE | Zimbabwe"));
    }
    
    /// localized
    public static String getOptionFor_TipoViaggioAndSelected(String selected){
        // Emits the fixed list of six travel types in order, each value serving as both option
        // value and label. The entry equal to selected, compared case-sensitively, gets
        // selected="true"; selected must not be null, since equals is called on it.
        String option = "";
        String sel;
        String value;
        ArrayList<?> arr = new ArrayList<String>(Arrays.asList(
                "Turismo",
                "Lavoro",
                "Operatori umanitari e di cooperazione",
                "Media",
                "Sport",
                "Scuola - Università - Ricerca"));
        
        for (int i = 0;i<arr.size();i++){
             value = (String)arr.get(i);
            if (selected.equals(value)) {
                sel = " selected=\"true\" ";
            } else {
                sel = "";
            }
            
            option += "<option value=\""+value+"\" "+sel+">"+value+"</option>";
        }
        
        return option;
    }
    
    public static String getOptionFor_ArrayProvince(ArrayList<?> arr,String selected){
        String option = "";
        String primary = "";
        String value;
        // Builds the full list in arr order plus a head list of the five cities ROMA, MILANO,
        // NAPOLI, TORINO and PALERMO. Those five therefore appear twice: once on top and once in
        // their place below a disabled "---" separator.
        for (int i = 0;i<arr.size();i++){
            @SuppressWarnings("unchecked")
			Map<String, Object> arrMap = (Map<String, Object>)arr.get(i);
            // The option value is the map's "id" turned into text, so an Integer 58 compares equal
            // to the selected string "58".
            value = ""+arrMap.get("id");
            
            String s = "";
            // selected is matched against the id, not against the label.
            if (selected.equals(value)) s=" selected=\"true\" ";
            // "content" must be present in every map, since equals is called on it.
            if (arrMap.get("content").equals("ROMA") || arrMap.get("content").equals("MILANO") || arrMap.get("content").equals("NAPOLI") || arrMap.get("content").equals("TORINO") || arrMap.get("content").equals("PALERMO")) {
                primary += "<option value=\""+value+"\" "+s+">"+arrMap.get("content")+"</option>";
                // Clearing s after the head copy keeps selected on the upper copy only. For ROMA
                // with id 58 and selected "58", the top option is flagged and the one in the full
                // list is not.
                s = "";
            }
            
            option += "<option value=\""+value+"\" "+s+">"+arrMap.get("content")+"</option>";
        }
        
        return primary+"<option value=\"\" disabled=\"disabled\">---</option>"+option;
    }
    
    public static String getOptionFor_ArrayStatiItaly(ArrayList<?> arr,String selected){
        String option = "";
        String primary = "";
        String value;
        for (int i = 0;i<arr.size();i++){
            @SuppressWarnings("unchecked")
			Map<String, Object> arrMap = (Map<String, Object>)arr.get(i);
            value = ""+arrMap.get("id");
            
            String s = "";
            if (selected.equals(value)) s=" selected=\"true\" ";
            // Same layout as the province list but with a single head entry for ITALIA. primary is
            // assigned rather than appended, so if several entries read ITALIA the last one
            // becomes the head copy.
            if (arrMap.get("content").equals("ITALIA")) { 
                primary = "<option value=\""+value+"\" "+s+">"+arrMap.get("content")+"</option>";
                s = "";
            }
            
            option += "<option value=\""+value+"\" "+s+">"+arrMap.get("content")+"</option>";
        }
        
        return primary+"<option value=\"\" disabled=\"disabled\" >---</option>"+option;
    }
    
    @SuppressLint("DefaultLocale")
	public static String getOptionFor_ArrayStati(ArrayList<?> arr,String selected){
        String option = "";
        String value;
        // Emits every entry except those whose label means Italy, with no head entry and no
        // separator; the selected flag works as in the other builders.
        for (int i = 0;i<arr.size();i++){
        	@SuppressWarnings("unchecked")
			Map<String, Object> arrMap = (Map<String, Object>)arr.get(i);
        	value = ""+arrMap.get("id");
            
            String s = "";
            if (selected.equals(value)) s=" selected=\"true\" ";
            boolean boo = true;
            String lab = ""+arrMap.get("content");
            // The label is lowercased and stripped of spaces before the test, so "ITALIA", "Italy"
            // and "Ita lia" are all left out; toLowerCase uses the default locale.
            lab = lab.toLowerCase().replace(" ","");
            if (lab.equals("italia") || lab.equals("italy")) boo=false;

            if (boo) option += "<option value=\""+value+"\" "+s+">"+arrMap.get("content")+"</option>";
        }
        return option;
    }
    
    public static String getOptionFor_ArrayPrefissi(ArrayList<?> arr,String selected){
        String option = "";
        String primary = "";
        String value;
        // Italy's prefix is kept out of the list's selection and is always emitted as the single
        // head option labelled ITALIA.
        String defaultItaly = "0039";
        for (int i = 0;i<arr.size();i++){
            @SuppressWarnings("unchecked")
			Map<String, Object> arrMap = (Map<String, Object>)arr.get(i);
            // Here the value is the prefix text from "content", and the label is "(prefix)
            // nazione", e.g. "(0033) FRANCIA" for content "0033" and nazione "FRANCIA".
            value = ""+arrMap.get("content");
            
            String s = "";
            // A list entry equal to "0039" is never flagged, so when selected is "0039" only the
            // head option carries selected="true". An "0039" entry in arr still appears again
            // below the separator.
            if (selected.equals(value) && !selected.equals(defaultItaly)) s=" selected=\"true\" ";

            option += "<option value=\""+value+"\" "+s+">("+value+") "+arrMap.get("nazione")+"</option>";
        }

        String s = "";
        if (selected.equals(defaultItaly)) s=" selected=\"true\" ";

        primary += "<option value=\""+defaultItaly+"\" "+s+">("+defaultItaly+") "+"ITALIA"+"</option>";
        // Result order: the ITALIA head option, then the disabled "---" separator, then every arr
        // entry in its original order.
        return primary+"<option value=\"\" disabled=\"disabled\">---</option>"+option;
    }
    
    public static String getOptionFor_ArrayPrefissiNotItaly(ArrayList<?> arr,String selected){
        String option = "";
        String value;
        // Every entry of arr is emitted in order, including any "0039" entry; unlike
        // getOptionFor_ArrayPrefissi there is no head option and no separator.
        for (int i = 0;i<arr.size();i++){
        	@SuppressWarnings("unchecked")
			Map<String, Object> arrMap = (Map<String, Object>)arr.get(i);
            value = ""+arrMap.get("content");
            
            String s = "";
            if (selected.equals(value)) s=" selected=\"true\" ";
            
            option += "<option value=\""+value+"\" "+s+">("+value+") "+arrMap.get("nazione")+"</option>";
        }
        return option;
    }
    
    public static String getOptionFor_ArrayLocalita(ArrayList<?> arr,String selected){
        String option = "";
        String value;
        // Value is the entry's "id" and label its "content", one option per entry in arr order,
        // with the entry whose id matches selected flagged.
        for (int i = 0;i<arr.size();i++){
        	@SuppressWarnings("unchecked")
			Map<String, Object> arrMap = (Map<String, Object>)arr.get(i);
            value = ""+arrMap.get("id");
            
            String s = "";
            if (selected.equals(value)) s=" selected=\"true\" ";
            
            option += "<option value=\""+value+"\" "+s+">"+arrMap.get("content")+"</option>";
        }
        return option;
    }
    
    /// other method
    @SuppressWarnings("unchecked")
    public static Map<String,Object> paramQueryToDictionary(String param){
       String[] strURLParse;
    	
       // Splits param on "&" and "=" into dict. Plain keys map to decoded values. Bracketed keys
       // such as tappe[0][citta] are gathered in dictMemory, keyed first by the name before the
       // bracket, then by "index@" plus the row index, then by the field name. After the loop each
       // gathered name is replaced in dict by an ordered list of row maps. For
       // "nome=Mario&tappe[1][citta]=Roma&tappe[0][citta]=Pisa" the result is {nome=Mario,
       // tappe=[{citta=Pisa}, {citta=Roma}]}.
       Map<String,Object> dict = new HashMap<String,Object>();
       // Per-name working storage that is only read by the list pass and never returned.
       Map<String,Object> dictMemory = new HashMap<String,Object>();
       
       strURLParse = param.split("&");
       if (strURLParse.length >= 2 || strURLParse.length == 1){
           int int_found_index , int_found;
           String key,keyClear,indexInt;
           String[] inparam,keyClearArr;

           for (int i=0;i<strURLParse.length;i++) {
        	   // A value containing "=" splits into more than two parts, fails the length check
        	   // below, and the whole pair is dropped. "a=" splits to ["a"] because trailing empty
        	   // strings are removed, and is then padded to an empty value.
        	   inparam = strURLParse[i].split("=");
               if (inparam.length == 1){
            	   String[] inparamPadded = new String[2];
            	   inparamPadded[0] = inparam[0];
            	   inparamPadded[1] = "";
            	   inparam = inparamPadded;
               }
               System.out.println("inparam: "+strURLParse[i] + " inparam.length"+inparam.length);
               
               if (inparam.length == 2){
                   key = (inparam[0] != null)?inparam[0]:"";
                   int_found_index = -1;
                   if (key.replace("[__index]","") != key) int_found_index=1;
                   int_found = -1;
                   if (key.replace("[","") != key) int_found=1;
                   boolean found_index = int_found_index != -1;
                   boolean found =  int_found != -1;

                   // A key flagged by found_index is dropped. An unflagged key without a bracket
                   // is stored as a plain value, and a later duplicate key overwrites the earlier
                   // one.
                   if (!found_index) {
                       if (!found) {
                           // Plain values pass through decodeSplashChart before storage.
                           String value = decodeSplashChart(inparam[1]);
                           dict.put(key, value);
                       } else {
                           // key of the form name[index][field]
                           keyClearArr = key.split("\\[");
                           // keyClear is the name before the first "[", e.g. "tappe" for
                           // "tappe[0][citta]", whose split also gives "0]" and "citta]".
                           keyClear = keyClearArr[0];
                           if (keyClear != null) {
                               System.out.println("keyClear: "+keyClear);
                               // One inner map per name, created the first time the name is seen
                               // and shared by all its rows.
                               if (dictMemory.get(keyClear) == null) dictMemory.put(keyClear,new HashMap<String, Object>());

                               // A key with one bracket group, such as "a[0]", has no
                               // keyClearArr[2], so indexIntKey is null and the pair is skipped.
                               // A zero-padded index such as "01" is stored as "1".
                               indexInt = keyClearArr[1].replace("]","").replaceFirst("^0+(?=[0-9])","");
                               final String indexIntKey = keyClearArr.length > 2 ? keyClearArr[2].replace("]","") : null;
                               System.out.println("indexIntKey: "+indexIntKey);
                               final String value = (inparam[1] != null)?decodeSplashChart(inparam[1]):"";
                               System.out.println("value: "+value);

                               if (indexIntKey != null) {
                            	  Map<String, Object> dictInt;
                                  // A row map is created on the first use of an index, and later
                                  // fields of the same row are added to it, so tappe[0][citta] and
                                  // tappe[0][data] end up in one map; a repeated field keeps its
                                  // last value.
                                  if (((Map<String, Object>)dictMemory.get(keyClear)).get("index@"+indexInt) == null) {
                                	  dictInt = new HashMap<String,Object>() //key value
                                      {
                                    	  {put(indexIntKey, value);}
                                      };
                                  } else {
                                      dictInt = (Map<String, Object>)((Map<String, Object>)dictMemory.get(keyClear)).get("index@"+indexInt);
                                      dictInt.put(indexIntKey,value);
                                  }
                                  System.out.println("dictMemory: "+dictInt);
                                  ((Map<String, Object>)dictMemory.get(keyClear)).put("index@"+indexInt, dictInt);
                                  // The empty string marks the name for the list pass below.
                                  // Whatever plain value the same name had, before or after, the
                                  // list pass replaces it.
                                  dict.put(keyClear, "");
                               }
                           }
                       }
                   }
               }
           }
           // Rows are collected in numeric index order by probing index@0, index@1, … until as
           // many rows as have such an index have been found. A row with another index, like
           // index@a or index@-1, is left out.
           for (Map.Entry<String, Object> indict:dictMemory.entrySet()) {
               // Names whose pairs all lacked a field part, like "a[0]=x", never got the marker
               // and so are absent from the output.
               if (dict.get(indict.getKey()) != null) {
                  int c = 0;
                  int prog = 0;
                   ArrayList<Object> arrIn = new ArrayList<Object>();
                  Map<String, Object> dictMemoryIn = (Map<String, Object>)dictMemory.get(indict.getKey());
                  if ( dictMemoryIn != null ) {
                      int rows = 0;
                      // The pattern caps an index at nine digits, so c stays within int range
                      // while it climbs to the highest counted index. With rows index@0 and
                      // index@5, rows is 2 and c probes 0 through 5.
                      for (String indexKey : dictMemoryIn.keySet()) if (indexKey.matches("index@(0|[1-9][0-9]{0,8})")) rows++;
                      while (prog < rows) {
                          // Gaps are skipped without a placeholder, so list positions can differ
                          // from query indexes: rows 0 and 5 land at positions 0 and 1.
                          if (dictMemoryIn.get("index@"+c) != null ) {
                              arrIn.add(dictMemoryIn.get("index@"+c));
                              prog++;
                          }
                          c++;
                      }
                  }
                  // The list replaces the empty marker; a name whose rows have no valid index gets
                  // an empty list.
                  dict.put(indict.getKey(), arrIn);
               }
           }

       } else {
    	   dict = new HashMap<String,Object>();
       }

       return dict;
    }

    public static String decodeSplashChart(String str){
       // Maps the placeholder tokens back: @!@QL@!@ and @!@QR@!@ become "[" and "]", @!@PIN@!@
       // becomes "|", @!@EQ@!@ becomes "=", @!@COMM@!@ becomes "," and @!@AND@!@ becomes a space.
       // Afterwards any "&", "<" or ">" left in the text also becomes a space, so decoded values
       // never contain those three characters.
       return str.replace("@!@QL@!@", "[").replace("@!@QR@!@", "]").replace("@!@PIN@!@", "|").replace("@!@AND@!@", " ").replace("@!@EQ@!@", "=").replace("@!@COMM@!@", ",").replace("&", " ").replace("<"," ").replace(">"," ");
    } 
 
    public static String convertTimestampToNSDateFormat(String timestamp){
        // Formats as dd/MM/yyyy in the default time zone; "86400" prints 02/01/1970 where that
        // zone is UTC. Non-numeric text throws NumberFormatException to the caller.
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
        // The timestamp is whole seconds since the epoch, as in formatTimestamp.
        return myFormat.format(new Date(Long.parseLong(timestamp) * 1000L));
    }
    
    @SuppressLint("SimpleDateFormat")
	public static String formatTimestamp(String timeStamp){
    	System.out.println("formatTimestamp :"+timeStamp);
        String s;
        try {
            // Integer.parseInt limits input to the int range. Seconds above 2147483647, or any
            // non-numeric text (including null, which becomes "null"), land in the catch, and the
            // input comes back unchanged. The multiplication by 1000L is done in long and does not
            // overflow.
            long timestampInt = Integer.parseInt(""+timeStamp) * 1000L;
            
            Date d = new Date(timestampInt);
            System.out.println("formatTimestamp d:"+d);
            // Output is dd-MM-yyyy HH:mm in the default time zone, e.g. "0" gives 01-01-1970 00:00
            // where that zone is UTC.
            s = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(d);
        } catch (Exception e) {
        	s = timeStamp;
        }
        return s;
    }
    
    @SuppressLint("SimpleDateFormat")
	public  static String convertDateToTimeStamp(String datestr){
        try {
            // SimpleDateFormat is lenient by default, and the date is read as local midnight in
            // the default time zone, so "1970-01-02" gives "86400" only where that zone is UTC. An
            // unparseable string is returned unchanged after the exception is printed.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = formatter.parse(datestr);
            Timestamp timeStampDate = new Timestamp(date.getTime());
            System.out.println("convertDateToTimeStamp :"+date.toString());
            // Integer division by 1000 drops the milliseconds.
            long seconds = timeStampDate.getTime() / 1000L;
            System.out.println("convertDateToTimeStamp :"+seconds);
            datestr = ""+seconds;
        } catch (ParseException e) {
            System.out.println("Exception :"+e);  
        }
        return datestr;
    } 
    
    public static String timeStampNow(){
    	// The raw offset and, while daylight saving is in effect, the DST savings are added to UTC
    	// millis, so the result is epoch seconds shifted into local wall time. It is not a plain
    	// UTC timestamp.
    	int gmtOffset = TimeZone.getDefault().getRawOffset();
    	int dstOffset = TimeZone.getDefault().inDaylightTime(new Date()) ? TimeZone.getDefault().getDSTSavings() : 0;
        // Example: with the default zone at UTC+1 during daylight time, the raw offset and DST
        // savings are 3600000 each, so the result is 7200 above the UTC epoch seconds.
        long unix_timestamp = (System.currentTimeMillis()+gmtOffset+dstOffset)/1000L;
        dub.debug("timeStampNow ts_now",""+unix_timestamp);
        return ""+unix_timestamp;
    }
    
    public static String UTF8conv(String s) {
    	// Returns its argument as is, null included.
    	return s;
    }
    
    public static String preCheckRequiredField(String typeRequest,Map<String,Object> d,int host) {
        String fieldError = "";
        // Only host 1 runs the checks. Host 2 and any other value return "", as does a null or
        // empty required list for the request type.
        if (host==1) {
            ArrayList<?> requiredUserFields = PMAdefineModel.getUserRequiredFieldsRequestFor(typeRequest,host);
            if (requiredUserFields == null) return "";
            // c counts reported labels across all levels, so " / " goes before every label but the
            // first. Two failing fields give "L1 / L2", with the labels coming from
            // tagKeyConvertUser.
            int c = 0;
            if (requiredUserFields.size() > 0) {

                 for (int i = 0;i<requiredUserFields.size();i++) {
                     // A required key absent from d, which reads as null, is not reported here;
                     // only keys present in d are checked.
                     if (d.get(requiredUserFields.get(i)) == null) {

                     } else {
                         dub.debug("for preCheckRequiredField ("+requiredUserFields.get(i)+")",d.get(requiredUserFields.get(i))+"");
                         // A list value is taken to be rows of maps. Each row is checked against
                         // the required list that PMAdefineModel returns for the field name
                         // itself, such as "tappe".
                         if (d.get(requiredUserFields.get(i)) instanceof ArrayList){
                             int lengthArr = 0;
                             if (requiredUserFields.get(i).equals("tappe")) lengthArr = ((ArrayList<?>)d.get(requiredUserFields.get(i))).size();
                                     
                             for (int idx=0;idx<((ArrayList<?>)d.get(requiredUserFields.get(i))).size();idx++){
                                 @SuppressWarnings("unchecked")
                            	 Map<String,Object> intern = (Map<String, Object>) ((ArrayList<?>)d.get(requiredUserFields.get(i))).get(idx);
                                 // Null rows are skipped without a report.
                                 if (intern != null) {
                                     dub.debug("for aIntern preCheckRequiredField ("+idx+")",((ArrayList<?>)d.get(requiredUserFields.get(i))).get(idx) + "");
                                     ArrayList<?> requiredUserFieldsInternal = PMAdefineModel.getUserRequiredFieldsRequestFor(""+requiredUserFields.get(i));
                                     for (int internIdx=0;internIdx<requiredUserFieldsInternal.size();internIdx++){
                                         dub.debug("for aIntern("+idx+") requiredUserFieldsInternal ("+requiredUserFieldsInternal.get(internIdx)+")",((ArrayList<?>)d.get(requiredUserFields.get(i))).get(idx) + "");

                                         // idLocalita and altroLocalita are alternatives: one of the two is enough
                                         if ((intern.get(requiredUserFieldsInternal.get(internIdx)) == null || intern.get(requiredUserFieldsInternal.get(internIdx)) != null)  && (requiredUserFieldsInternal.get(internIdx).equals("idLocalita") || requiredUserFieldsInternal.get(internIdx).equals("altroLocalita"))){
                                             
                                             // This branch is entered whenever the required key is
                                             // idLocalita or altroLocalita, and the row passes if
                                             // either one holds a non-empty value. When both are
                                             // blank and both keys are required, each key adds its
                                             // own label, so the row contributes two labels.
                                             if ((intern.get("idLocalita") != null && !intern.get("idLocalita").equals("")) || (intern.get("altroLocalita") != null && !intern.get("altroLocalita").equals(""))) {
                                                 
                                             } else {
                                                 fieldError+=(c>0)?" / ":"";
                                                 fieldError+=PMAdefineModel.tagKeyConvertUser(""+requiredUserFieldsInternal.get(internIdx));
                                                 c++;
                                             }
                                         }
                                         
                                         else if (!requiredUserFieldsInternal.get(internIdx).equals("idLocalita") && !requiredUserFieldsInternal.get(internIdx).equals("altroLocalita") && (intern.get(requiredUserFieldsInternal.get(internIdx)) == null || (intern.get(requiredUserFieldsInternal.get(internIdx)) != null && intern.get(requiredUserFieldsInternal.get(internIdx)).equals("")))){
                                             // Any other required field fails when missing from
                                             // the row or equal to "". Each failing row adds the
                                             // label again, so two rows lacking the same field
                                             // report it twice.
                                             fieldError+=(c>0)?" / ":"";
                                             fieldError+=PMAdefineModel.tagKeyConvertUser(""+requiredUserFieldsInternal.get(internIdx));
                                             c++;
                                         }
                                     }


                                 }
                             }
                         } else if (d.get(requiredUserFields.get(i)) == null || ("" + d.get(requiredUserFields.get(i))).equals("")) {
                             // A non-list value fails only when its text is "", so, for example,
                             // an Integer 0 passes.
                             fieldError+=(c>0)?" / ":"";
                             fieldError+=PMAdefineModel.tagKeyConvertUser(""+requiredUserFields.get(i));
                             c++;
                         }
                     }

                 }
                dub.debug("fieldError %",fieldError);
                // The consistency messages are appended directly after the label list, without a "
                // / " separator.
                fieldError = coerenceRequiredCheck(typeRequest,d,fieldError);
                dub.debug("fieldError coerenceRequiredCheck %",fieldError);
            } else {
                return "";
            }
        } else if (host == 2) {
        	return "";
        }
        
        return fieldError;
    }
    
    public static String coerenceRequiredCheck(String typeRequest,Map<String,Object> d,String fieldError){
        // A null fieldError is treated as empty, and for any request type other than the four
        // named ones it is returned unchanged.
        if (fieldError == null) fieldError = "";
        
        if (typeRequest.equals("d.registraViaggio") || typeRequest.equals("d.aggiornaViaggio")){
            // Each trip stage with a non-empty telefonoStruttura whose prefix_telefonoStruttura is
            // present but empty appends the message once, so two such stages append it twice. A
            // stage lacking the prefix key adds nothing.
            if (d.get("tappe") != null && d.get("tappe") instanceof ArrayList){
                for (int t=0;t<((ArrayList<?>)d.get("tappe")).size();t++){
                    @SuppressWarnings("unchecked")
					Map<String,String> tappa = (Map<String, String>)((ArrayList<?>)d.get("tappe")).get(t);
                    if (tappa != null) {
                        if (tappa.get("telefonoStruttura") != null) {
                            if (tappa.get("prefix_telefonoStruttura") != null) {
                                if (!tappa.get("telefonoStruttura").equals("") && tappa.get("prefix_telefonoStruttura").equals("")){
                                    fieldError+="Non hai selezionato un prefisso per Telefono struttura in una delle tappe inserite.";
                                }
                            }
                        }
                    }
                }
            }
        } else 
            if (typeRequest.equals("d.registraViaggiatore") || typeRequest.equals("d.aggiornaViaggiatore")){
                // For traveller requests the same rule is applied to three number fields, each
                // checked against its own prefix_ key; the messages are concatenated with no
                // separator between them.
                if (d.get("cellulareItaliano") != null) {
                    if (d.get("prefix_cellulareItaliano") != null) {
                        if (!d.get("cellulareItaliano").equals("") && d.get("prefix_cellulareItaliano").equals("")) {
                            fieldError+="Non hai selezionato un prefisso per cellulare Italiano.";
                        }
                    }
                }

                if (d.get("telefonoFisso") != null) {
                    if (d.get("prefix_telefonoFisso") != null) {
                        if (!d.get("telefonoFisso").equals("") && d.get("prefix_telefonoFisso").equals("")) {
                            fieldError+="Non hai selezionato un prefisso per telefono Fisso.";
                        }
                    }
                }

                if (d.get("cellulareEstero") != null) {
                    if (d.get("prefix_cellulareEstero") != null) {
                        if (!d.get("cellulareEstero").equals("") && d.get("prefix_cellulareEstero").equals("")) {
                            fieldError+="Non hai selezionato un prefisso per cellulare Estero.";
                        }
                    }
                }
            }

        return fieldError;
    }
    
    public static String localizedErrorServer(int code){
    	String msg = "";
    	// Maps 400, 403, 404 and 500 to Italian messages; each ternary keeps msg unless its own
    	// code matches, and at most one can match. Any other code, e.g. 401, gives "ERROR 401".
    	msg = (code == HttpStatus.SC_BAD_REQUEST)?"Richiesta errata":msg;
    	msg = (code == HttpStatus.SC_FORBIDDEN)?"Utente non autorizzato":msg;
    	msg = (code == HttpStatus.SC_NOT_FOUND)?"Servizio/risorsa non trovata":msg;
    	msg = (code == HttpStatus.SC_INTERNAL_SERVER_ERROR)?"Errore del servizio":msg;
    	
    	if (msg==null || (msg!=null && msg.equals(""))) msg = "ERROR "+code;
    	
    	return msg;
    }

}
