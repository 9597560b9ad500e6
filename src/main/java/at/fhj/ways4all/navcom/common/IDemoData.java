/*
 * Holds fixed demo data sets as string arrays, with no code acting on them here. Each non-empty
 * entry starts with "#" and has nine fields split by "|": a numeric id, a label and a small
 * number, then a second id, label and number, then three more numbers, so each entry joins two
 * ids. Labels may contain commas and spaces, so only "|" separates fields. Ids can exceed the int
 * range, for example 201105261145 in the MENSA set, so they need a long. Ids recur across entries,
 * as first and as second id, which chains the entries into a network.
 */
package at.fhj.ways4all.navcom.common;

// Demo data sets, one per location; each set ends with an empty entry.
public interface IDemoData {

 /**
  * The first entry, "#173675783|6|0|173676269|5|0|10|4|0", splits after the leading "#" into
  * 173675783, "6", 0, 173676269, "5", 0, 10, 4 and 0. The next entry goes from 173675806 to
  * 173675783, so entries link through shared ids. Labels here are short numbers or words prefixed
  * with "@". The third, sixth and ninth fields are 0 in every entry, and the seventh is 10 in
  * every entry.
  */
 public static final String[] HANNOVER = {				
		"#173675783|6|0|173676269|5|0|10|4|0",
		"#173675806|7|0|173675783|6|0|10|4|0",
		"#173675797|8|0|173675806|7|0|10|4|0",
		"#173676264|9|0|173675797|8|0|10|4|0",

		"#173675783|6|0|173674418|@Ticket|0|10|2|0",
		"#173676259|@Bahnsteig 1|0|173675783|6|0|10|2|0",
		"#173676492|15|0|173676259|@Bahnsteig 1|0|10|2|0",
		"#173675791|@Info|0|173676492|15|0|10|2|0",
		
		"#173676263|18|0|173675791|@Info|0|10|4|0",
		"#173676279|19|0|173676263|18|0|10|4|0",
  	    "#173676283|@Toilette|0|173676279|19|0|10|4|0",
		"#173676268|16|0|173676283|@Toilette|0|10|6|0",
		"#173674420|@Bahnsteig 2|0|173676268|16|0|10|6|0",
	    "#173676264|9|0|173674420|@Bahnsteig 2|0|10|6|0",
	    "#173675788|@Bus|0|173676264|9|0|10|6|0",
		"#173676269|5|0|173676306|4|0|10|4|0",
		"#173676306|4|0|175572917|@UBahn|0|10|4|0",
		"#173676492|15|0|173676477|14|0|10|4|0",
		"#173676477|14|0|175565247|13|0|10|4|0",
		"#175565247|13|0|175571225|@Eingang|0|10|4|0",		
		""
};

 /**
  * Labels here are long comma-separated texts, and some end in a space, as in
  * "Linie,18,Kreuzung,Schlachthausgasse ", so a lookup by label must match them exactly. Some ids,
  * such as 163106804 and 163106312, are the first id in more than one entry, which gives one id
  * several links. Id 163105404 carries its label both with and without the leading "@", so the id,
  * not the label, picks out a point. The seventh field ranges from 2 to 56 in this set.
  */
 public static final String[] SUEDTIROLERPLATZ = {
	 "#163106956|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|156514733|ÖBB,Bahnsteig 1, Stiege, Floridsdorf|0|18|0|0",
	 "#156514626|ÖBB,Bahnsteig 1, Stiege, Floridsdorf|0|163083507|@ÖBB,Bahnsteig 1, Stiege, Floridsdorf|0|2|0|0",
     "#163081880|Linie,18,Passage,Burggasse/Schlachthausgasse|0|1012231111|*,,Passage,WC|0|50|3|0",
 	 "#163106453|ÖBB,Bahnsteig 1, Stiege, Floridsdorf|0|156514626|ÖBB,Bahnsteig 1, Stiege, Floridsdorf|0|2|0|0",
 	 "#163107407|ÖBB,Bahnsteig 1, Stiege, Floridsdorf|0|163106453|ÖBB,Bahnsteig 1, Stiege, Floridsdorf|0|4|0|0",
	 "#156514733|ÖBB,Bahnsteig 1, Stiege, Floridsdorf|0|163107407|ÖBB,Bahnsteig 1, Stiege, Floridsdorf|0|2|0|0",	 	 
 	 "#175968366|K|0|173675790|@U-Bahn,U1,Passage,Ticket Wiener Linien|0|8|4|0",
 	 "#173675785|J|0|175968366|K|0|36|4|0",
 	 "#175941687|I|0|173675785|J|0|8|4|0",
 	 "#163106615|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|163106956|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|2|0|0",
     "#163084436|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|163106615|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|2|0|0",
     "#163102830|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|163084436|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|2|0|0",
     "#163083328|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|163102830|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|2|0|0",
     "#163107575|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|163083328|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|2|0|0",
     "#163106804|ÖBB,Bahnsteig 1 und 2,Kreuzung, Floridsdorf und Meidling|0|163107575|ÖBB,Bahnsteig 1, Passage, Floridsdorf|0|16|0|0",
     "#163082207|ÖBB, Bahnsteig 2, Passage, Meidling|0|163105911|@ÖBB, Bahnsteig 2, Passage, Meidling|0|2|6|0",
     "#163081462|ÖBB, Bahnsteig 2, Passage, Meidling|0|163082207|ÖBB, Bahnsteig 2, Passage, Meidling|0|2|6|0",
     "#163106924|ÖBB, Bahnsteig 2, Passage, Meidling|0|163081462|ÖBB, Bahnsteig 2, Passage, Meidling|0|2|6|0",
     "#163106644|ÖBB, Bahnsteig 2, Passage, Meidling|0|163106924|ÖBB, Bahnsteig 2, Passage, Meidling|0|2|6|0",
     "#163105012|ÖBB, Bahnsteig 2, Passage, Meidling|0|163106644|ÖBB, Bahnsteig 2, Passage, Meidling|0|2|6|0",
     "#163106804|ÖBB,Bahnsteig 1 und 2,Kreuzung, Floridsdorf und Meidling|0|163105012|ÖBB, Bahnsteig 2, Passage, Meidling|0|13|6|0",
     "#163082335|U-Bahn,U1,Passage|0|163106804|ÖBB,Bahnsteig 1 und 2,Kreuzung, Floridsdorf und Meidling|0|13|6|0",
     "#163105742|U-Bahn,U1,Passage|0|163082335|U-Bahn,U1,Passage|0|2|6|0",
     "#163103885|U-Bahn,U1,Passage|0|163105742|U-Bahn,U1,Passage|0|2|6|0",
     "#156515213|Linie,18, Lift,Schlachthausgassee|0|163106601|@Linie,18, Lift,Schlachthausgasse|0|2|4|0",
     "#163105479|Linie,18, Lift,Schlachthausgassee|0|156515213|Linie,18, Lift,Schlachthausgassee|0|2|4|0",
     "#163081436|Linie,18, Lift,Schlachthausgassee|0|163105479|Linie,18, Lift,Schlachthausgassee|0|2|4|0",
     "#163081521|Linie,18, Lift,Schlachthausgassee|0|163081436|Linie,18, Lift,Schlachthausgassee|0|2|4|0",
     "#163083876|Linie,18, Lift,Schlachthausgassee|0|163081521|Linie,18, Lift,Schlachthausgassee|0|2|4|0",
     "#163081574|Linie,18,Passage,Burggasse/Schlachthausgasse|0|163083876|Linie,18, Lift,Schlachthausgassee|0|56|4|0",
     "#163081741|Linie,18,Passage,Burggasse/Schlachthausgasse|0|163081574|Linie,18,Passage,Burggasse/Schlachthausgasse|0|2|4|0",
     "#163081880|Linie,18,Passage,Burggasse/Schlachthausgasse|0|163081741|Linie,18,Passage,Burggasse/Schlachthausgasse|0|2|4|0",
     "#163104494|Linie,18,Passage,Burggasse/Schlachthausgasse|0|163081880|Linie,18,Passage,Burggasse/Schlachthausgasse|0|2|4|0",
     "#163083615|Linie,18,Passage,Burggasse/Schlachthausgasse|0|163104494|Linie,18,Passage,Burggasse/Schlachthausgasse|0|2|4|0",
     "#163105357|Linie,18,Kreuzung,Schlachthausgasse |0|163083615|Linie,18,Passage,Burggasse/Schlachthausgasse|0|15|4|0",
     "#163105404|@U-Bahn,U1,Passage,Mitte|0|163081641|U-Bahn,U1,Passage|0|2|6|0",

     "#163081641|U-Bahn,U1,Passage|0|163081769|U-Bahn,U1,Passage|0|2|6|0",
     "#163081769|U-Bahn,U1,Passage|0|163102619|U-Bahn,U1,Passage|0|2|6|0",
     "#163102619|U-Bahn,U1,Passage|0|163103359|U-Bahn,U1,Passage|0|2|6|0",
     "#163103359|U-Bahn,U1,Passage|0|156514569|U-Bahn,U1,Passage|0|2|6|0",
     "#156514569|U-Bahn,U1,Passage|0|163106312|Linie,18,Kreuzung,U1/Schlachthausgasse |0|24|6|0",
     "#163106312|Linie,18,Kreuzung,U1/Schlachthausgasse |0|163103757|U-Bahn,U1,Passage|0|22|6|0",
     "#163103757|U-Bahn,U1,Passage|0|163081912|U-Bahn,U1,Passage|0|2|6|0",
     "#163081912|U-Bahn,U1,Passage|0|163081684|U-Bahn,U1,Passage|0|2|6|0",
     "#163081684|U-Bahn,U1,Passage|0|163081832|U-Bahn,U1,Passage|0|2|6|0",
     "#163081832|U-Bahn,U1,Passage|0|163081718|U-Bahn,U1,Passage|0|2|6|0",
     "#163081718|U-Bahn,U1,Passage|0|163083592|U-Bahn,U1,Passage|0|2|6|0",
     "#163083592|U-Bahn,U1,Passage|0|156514663|U-Bahn,U1,Passage|0|2|6|0",
     "#156514663|U-Bahn,U1,Passage|0|156514673|U-Bahn,U1,Passage|0|2|6|0",
     "#156514673|U-Bahn,U1,Passage|0|156515016|U-Bahn,, Kreuzung, Infospot|0|17|6|0",
     "#156515016|U-Bahn,, Kreuzung, Infospot|0|163081873|U-Bahn,U1,Passage|0|13|6|0",
     "#163081873|U-Bahn,U1,Passage|0|163081373|U-Bahn,U1,Passage|0|2|6|0",
     "#163081373|U-Bahn,U1,Passage|0|163081647|U-Bahn,U1,Passage|0|2|6|0",
     "#163081647|U-Bahn,U1,Passage|0|163081359|U-Bahn,U1,Passage|0|2|6|0",
     "#163081359|U-Bahn,U1,Passage|0|163081692|U-Bahn,U1,Passage|0|2|6|0",
     "#163081692|U-Bahn,U1,Passage|0|163103885|U-Bahn,U1,Passage|0|2|6|0",
  	 "#156515016|U-Bahn,, Kreuzung, Infospot|0|163103609|U-Bahn,,Passage,Infospot|0|13|4|0",
     "#163103609|U-Bahn,,Passage,Infospot|0|163084190|U-Bahn,,Passage,Infospot|0|2|4|0",
     "#163084190|U-Bahn,,Passage,Infospot|0|163107543|U-Bahn,,Passage,Infospot|0|2|4|0",
     "#163107543|U-Bahn,,Passage,Infospot|0|163081534|U-Bahn,,Passage,Infospot|0|2|4|0",
     "#163081534|U-Bahn,,Passage,Infospot|0|163105561|U-Bahn,,Passage,Infospot|0|2|4|0",
     "#163105561|U-Bahn,,Passage,Infospot|0|163083030|@U-Bahn,,Passage,Infospot Wiener Linien|0|2|4|0",
     "#163106312|Linie,18,Kreuzung,U1/Schlachthausgasse |0|163083968|Linie,18,Passage,Burggasse/Schlachthausgasse|0|13|4|0",
     "#163083968|Linie,18,Passage,Burggasse/Schlachthausgasse|0|163081530|Linie,18,Passage,Burggasse/Schlachthausgasse|0|2|4|0",
     "#163081530|Linie,18,Passage,Burggasse/Schlachthausgasse|0|156515124|Linie,18,Passage,Burggasse/Schlachthausgasse|0|2|4|0",
     "#156515124|Linie,18,Passage,Burggasse/Schlachthausgasse|0|156515238|Linie,18,Passage,Burggasse/Schlachthausgasse|0|2|4|0",
     "#156515238|Linie,18,Passage,Burggasse/Schlachthausgasse|0|163082604|Linie,18,Passage,Burggasse/Schlachthausgasse|0|2|4|0",
     "#163082604|Linie,18,Passage,Burggasse/Schlachthausgasse|0|163084121|Linie,18,Passage,Burggasse/Schlachthausgasse|0|2|4|0",
     "#163084121|Linie,18,Passage,Burggasse/Schlachthausgasse|0|163105357|Linie,18,Kreuzung,Schlachthausgasse |0|50|4|0",
     "#163105357|Linie,18,Kreuzung,Schlachthausgasse |0|163081461|Linie,18,Stiege,Schlachthausgasse|0|13|2|0",
     "#163081461|Linie,18,Stiege,Schlachthausgasse|0|163106493|Linie,18,Stiege,Schlachthausgasse|0|2|2|0",
     "#163106493|Linie,18,Stiege,Schlachthausgasse|0|156514833|Linie,18,Stiege,Schlachthausgasse|0|2|2|0",
     "#156514833|Linie,18,Stiege,Schlachthausgasse|0|156514604|Linie,18,Stiege,Schlachthausgasse|0|2|2|0",
     "#156514604|Linie,18,Stiege,Schlachthausgasse|0|163081517|Linie,18,Stiege,Schlachthausgasse|0|2|2|0",
     "#163081517|Linie,18,Stiege,Schlachthausgasse|0|163106679|@Linie,18,Stiege,Schlachthausgasse|0|2|2|0",
     "#175968374|A|0|175941687|I|0|14|4|0",
	 "#175572909|B|0|175572898|@U-Bahn,U1,Passage,Leopoldau/Reumannplatz|0|8|2|0",
	 "#173676187|D|0|173676195|C|0|8|2|0",
	 "#173676195|C|0|175572909|B|0|40|2|0",
	 "#163105404|U-Bahn,U1,Passage,Mitte|0|175968910|@U-Bahn,U1,Passage,Mitte|0|6|2|0",
	 "#175968910|@U-Bahn,U1,Passage,Mitte|0|173676276|F|0|20|2|0",
	 "#173676276|F|0|173676180|E|0|8|2|0",
	 "#173676180|E|0|175968374|A|0|16|2|0",
	 "#175968374|A|0|173676187|D|0|16|2|0",
		""
 };

 /**
  * Unlike the other sets, the third and sixth fields are 1 for C1, C2, A7 and A8, while C0 and the
  * A and B points keep 0. Entries such as C0 to C1 and A6 to A7 therefore join a 0 point to a 1
  * point. The ninth field is non-zero in three entries, with values 2, 2 and 8. The eighth field
  * takes the values 0, 2, 3, 4, 6 and 8. Labels prefixed with "*" (A9) and with "@" both occur.
  */
 public static final String[] B115C = {				
		"#158028783|C2|1|158028922|A7|1|10|4|0",
		"#158028782|C1|1|158028783|C2|1|10|6|0",
		"#158028781|C0|0|158028782|C1|1|10|8|0",
		"#158028917|A6|0|158028781|C0|0|10|0|0",
		"#158028921|@A1|0|158028915|A2|0|2|6|0",
		"#158028915|A2|0|158028923|@A3|0|20|6|0",
		"#158028729|B6|0|158028732|@B9|0|10|2|2",
		"#158028918|A4|0|158028920|@A5|0|10|6|0",
		"#158028923|@A3|0|158028735|B8|0|10|4|0",

		"#158028735|B8|0|158028733|B7|0|2|4|0",
		"#158028733|B7|0|158028729|B6|0|2|4|0",
		"#158028729|B6|0|158028736|B5|0|10|4|0",
		"#158028736|B5|0|158028734|B4|0|2|4|0",
		"#158028734|B4|0|158028730|B3|0|2|4|0",
		"#158028730|B3|0|158028728|B2|0|10|4|0",
		"#158028728|B2|0|158028731|@B1|0|10|4|0",

		"#158028734|B4|0|158028916|*A9|0|30|3|0",
		"#158028728|B2|0|158028917|A6|0|10|6|0",
		"#158028923|@A3|0|158028918|A4|0|10|6|2",
		"#158028922|A7|1|158028919|@A8|1|10|6|0",

		"#158028917|A6|0|158028922|A7|1|10|6|8",
		""
};

 
 
 // Mensaset
 public static final String[] MENSA = {	
	"#175968366|K|0|173675790|@Ost|0|8|4|0",
	"#173675785|J|0|175968366|K|0|36|4|0",
		"#175941687|I|0|173675785|J|0|8|4|0",
    "#175968374|A|0|175941687|I|0|14|4|0",
		"#175572909|B|0|175572898|@Sued|0|8|2|0",
    "#173676187|D|0|173676195|C|0|8|2|0",
    "#173676195|C|0|175572909|B|0|40|2|0",
    "#173675785|J|0|201105261145|*Lift|0|35|5|0",
    "#175968910|@Nord|0|173676276|F|0|20|2|0",
    "#173676276|F|0|173676180|E|0|8|2|0",
    "#173676180|E|0|175968374|A|0|16|2|0",
    "#175968374|A|0|173676187|D|0|16|2|0",
    "#173675790|@Ost|0|201105261146|*Stiege|0|50|5|0",
    "#175968910|@Nord|0|201105261147|*Ausgang Nord|0|90|6|0",
    "#175572898|@Sued|0|201105261149|*Eingang Sued|0|75|2|0",
    "#175968910|@Nord|0|201105261150|*Cafe|0|80|0|0",
    "#175572898|@Sued|0|201105270815|*WC Herren|0|40|1|0",
    "#175572909|B|0|201105270816|*WC Damen|0|60|3|0",
		""
};
}
