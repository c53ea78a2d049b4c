package zenvizo.server.system.explorer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;

import zenvizo.jms.FSAdmin;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.log.UserLogRecord;
import zenvizo.util.StringUtility;

public class ExplorerEjb
  implements SessionBean
{
  InitialContext context;
  SessionContext sessionContext;
  boolean traceFile = false;
  
  public ExplorerEjb() {}
  
  public String[] ListeQueueDestination(String user, String pass) throws ResourceException
  {
    String[] listeQd = null;
    String zenvizoHome = System.getProperty("zenvizo.home");
    String fileSep = System.getProperty("file.separator");
    String sepFile = fileSep;
    if ("\\".equals(fileSep)) { fileSep = "\\" + fileSep;
    }
    String nomOS = System.getProperty("os.name");
    try
    {
      FSAdmin fsAdmin = new FSAdmin("localhost", 1099, "jeefs", user, pass);
      DestinationDefinition[] destDef = fsAdmin.listDestinationDefinition();
      if (destDef == null) {
        listeQd = new String[1];
        listeQd[0] = (zenvizoHome + sepFile + "repository" + sepFile + "logs");
      } else {
        ArrayList qdListe = new ArrayList();
        for (int i = 0; i < destDef.length; i++) {
          String nom = destDef[i].getName();
          System.out.println("NOM QD=<" + destDef[i].getName() + ">");
          System.out.println("PATH=<" + destDef[i].getPath() + ">");
          String qd = StringUtility.parseSystemProperty(destDef[i].getPath());
          qdListe.add(nom + "&" + qd);
          
          WriteComplete writeComp = destDef[i].getWriteComplete();
          if ((writeComp == null) || (writeComp.getListenerClass() == null) || ("".equals(writeComp.getListenerClass())))
          {

            if ((destDef[i].getOnAcknowledge() != null) && (!"".equals(destDef[i].getOnAcknowledge())))
            {
              String ack = destDef[i].getOnAcknowledge();
              if ((ack.indexOf("keep") != -1) || (ack.indexOf("discard") != -1)) continue;
              if (ack.startsWith("file:")) {
                ack = ack.substring(5);
              } else {
                if (ack.indexOf("backup=") > -1) {
                  int pos = ack.indexOf("backup=");
                  ack = ack.substring(pos + 7);
                  if (ack.indexOf(";") > -1) {
                    pos = ack.indexOf(";");
                    ack = ack.substring(0, pos);
                  }
                }
              }
              ack = StringUtility.parseSystemProperty(ack);
              qdListe.add(nom + "-ACK" + "&" + ack);
            }

          }
          else
          {
            ConfigProperty[] confProp = writeComp.getConfigProperty();
            if (confProp == null) {
              continue;
            }
            for (int j = 0; j < confProp.length; j++)
            {
              if ((!"backupDirectory".equals(confProp[j].getConfigPropertyName())) || 
                (confProp[j].getConfigPropertyValue() == null)) continue;
              String cp = StringUtility.parseSystemProperty((String)confProp[j]
                .getConfigPropertyValue());
              qdListe.add(nom + "-WRC" + "&" + cp);
            }
          }
        }
        qdListe.add(zenvizoHome + sepFile + "repository" + sepFile + "logs");
        listeQd = new String[qdListe.size()];
        
        // sort the destinations case-insensitively, the logs directory stays last
        TreeMap tm = new TreeMap();
        for (int ii = 0; ii < qdListe.size() - 1; ii++) {
          tm.put(((String)qdListe.get(ii)).toLowerCase(), qdListe.get(ii));
        }
        Iterator it = tm.keySet().iterator();
        int ii = 0;
        while (it.hasNext())
        {
          String k = (String)it.next();
          listeQd[ii] = ((String)tm.get(k));
          ii++;
        }
        listeQd[(qdListe.size() - 1)] = (zenvizoHome + sepFile + "repository" + sepFile + "logs");
        
        for (int i = 0; i < listeQd.length; i++) {
          System.out.println(i + "=" + listeQd[i]);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new ResourceException(ex.getMessage());
    }
    
    return listeQd;
  }
  

  public File[] ListeRepertoireFile(String repertoire, String motChaine, String filtreNomDeb, String filtreNomFin, String filtreDateDeb, String filtreDateFin)
    throws ResourceException
  {
    File[] fichierFile = queueDestinationRepertoire(repertoire);
    

    if (("".equals(filtreNomDeb)) && ("".equals(filtreNomFin)))
    {
      if (("".equals(filtreDateDeb)) && ("".equals(filtreDateFin)))
      {
        if (!"".equals(motChaine)) {
          fichierFile = queueDestinationChaine(fichierFile, repertoire, motChaine);
        }
      }
      else {
        fichierFile = queueDestinationDate(fichierFile, filtreDateDeb, filtreDateFin);
        if (!"".equals(motChaine)) {
          fichierFile = queueDestinationChaine(fichierFile, repertoire, motChaine);
        }
      }
    }
    else {
      fichierFile = queueDestinationNom(fichierFile, filtreNomDeb, filtreNomFin);
      
      if (("".equals(filtreDateDeb)) && ("".equals(filtreDateFin)))
      {
        if (!"".equals(motChaine)) {
          fichierFile = queueDestinationChaine(fichierFile, repertoire, motChaine);
        }
      }
      else {
        fichierFile = queueDestinationDate(fichierFile, filtreDateDeb, filtreDateFin);
        if (!"".equals(motChaine)) {
          fichierFile = queueDestinationChaine(fichierFile, repertoire, motChaine);
        }
      }
    }
    
    return fichierFile;
  }
  

  public String ContenuFichierAvecSans(String nomFichier, String dansLigne, String horsLigne, String ligneDebut, String ligneFin, String dansDebut, String dansFin)
    throws ResourceException
  {
    StringBuffer contents;
    BufferedReader input = null;
    try
    {
      contents = new StringBuffer();
      FileReader fileReader = new FileReader(nomFichier);
      input = new BufferedReader(fileReader);
      
      String line = null;
      int deb = 0;
      try {
        deb = new Integer(ligneDebut).intValue();
      }
      catch (Exception ix)
      {
        deb = 1;
      }
      int fin = 0;
      try {
        fin = new Integer(ligneFin).intValue();
      }
      catch (Exception ix)
      {
        fin = 99999999;
      }
      
      int cptLigne = 0;
      boolean dansDebutBool = false;
      while ((line = input.readLine()) != null) {
        cptLigne++;
        if ((cptLigne < deb) || (cptLigne > fin)) {
          if (cptLigne > fin) break;
        }
        else
        {
          // pad the line number with '_' up to the width of ligneFin
          String zero = "";
          while ((zero + cptLigne).length() < ligneFin.length()) {
            zero = "_" + zero;
          }
          

          if (((line.indexOf(dansDebut) > -1) || ("".equals(dansDebut))) && (!dansDebutBool)) {
            dansDebutBool = true;
          }
          
          if (dansDebutBool)
          {
            if ((line.indexOf(dansLigne) > -1) && (line.indexOf(horsLigne) == -1)) {
              contents.append("[" + zero + cptLigne + "] " + line);
              contents.append(System.getProperty("line.separator"));
            }
            else if ((line.indexOf(dansLigne) > -1) && ("".equals(horsLigne))) {
              contents.append("[" + zero + cptLigne + "] " + line);
              contents.append(System.getProperty("line.separator"));
            }
            else if ((line.indexOf(horsLigne) == -1) && ("".equals(dansLigne))) {
              contents.append("[" + zero + cptLigne + "] " + line);
              contents.append(System.getProperty("line.separator"));
            }
          }
          

          if ((line.indexOf(dansFin) > -1) && (!"".equals(dansFin)) && (!"".equals(dansDebut)) && (dansDebutBool)) {
            dansDebutBool = false;
          }
        }
      }
    }
    catch (Exception ex) { ex.printStackTrace();
      return "Problème de lecture";
    }
    finally { fermer(input); }
    
    return contents.toString();
  }
  

  public String ContenuFichier(String nomFichier)
    throws ResourceException
  {
    StringBuffer contents;
    BufferedReader input = null;
    try
    {
      contents = new StringBuffer();
      FileReader fileReader = new FileReader(nomFichier);
      
      input = new BufferedReader(fileReader);
      
      String line = null;
      while ((line = input.readLine()) != null)
      {
        contents.append(line);
        contents.append(System.getProperty("line.separator"));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return "Problème de lecture";
    }
    finally { fermer(input); }
    
    return contents.toString();
  }
  

  public String NombreLignesDuFichier(String nomFichier)
    throws ResourceException
  {
    StringBuffer contents;
    BufferedReader input = null;
    try
    {
      int cptLignes = 0;
      contents = new StringBuffer();
      FileReader fileReader = new FileReader(nomFichier);
      input = new BufferedReader(fileReader);
      String line = null;
      while ((line = input.readLine()) != null)
      {
        cptLignes++;
      }
      return "" + cptLignes;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return "Problème de lecture";
    }
    finally { fermer(input); }
  }
  

  public File[] queueDestinationChaine(File[] files, String repertoire, String motChaine)
  {
    if (traceFile) {
      System.out.println("CHAINE=<" + motChaine + ">");
    }
    File[] filesRes = null;
    try
    {
      ArrayList fileListe = new ArrayList();
      

      for (int i = 0; i < files.length; i++)
      {
        if (traceFile)
        {
          SimpleDateFormat fileDateF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
          System.out.println("===================================");
          System.out.println("FILE=<" + files[i].getName() + "> - " + 
            "DATE=<" + fileDateF.format(new java.util.Date(files[i].lastModified())) + "> - " + i);
        }
        String fileNom = files[i].getName();
        
        if (ContenuDansFichier(repertoire + fileNom, motChaine))
        {
          if (PasContenuDansFichier(repertoire + fileNom, motChaine)) {
            if (traceFile) {
              System.out.println("CHOISI=<" + fileNom + ">");
            }
            fileListe.add(files[i]);
          }
          
        }
      }
      filesRes = (File[])fileListe.toArray(new File[fileListe.size()]);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return filesRes;
  }
  

  public boolean ContenuDansFichier(String nomFichier, String motChaine)
    throws ResourceException
  {
    BufferedReader input = null;
    try
    {
      try
      {
        // the text to look for is the part before the \u0007 separator
        motChaine = motChaine.substring(0, motChaine.indexOf("\u0007"));
        if ("".equals(motChaine.trim()))
        {
          return true;
        }
      }
      catch (Exception ex)
      {
        return true;
      }
      
      StringBuffer contents = new StringBuffer();
      
      FileReader fileReader = new FileReader(nomFichier);
      input = new BufferedReader(fileReader);
      
      String line = null;
      while ((line = input.readLine()) != null)
      {
        if (line.indexOf(motChaine) > -1)
        {
          if (traceFile) {
            System.out.println("CONTENU de la LIGNE=<" + line + "> MOT à CHERCHER=<" + motChaine + ">");
          }
          return true;
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
    finally { fermer(input); }
    return false;
  }
  

  public boolean PasContenuDansFichier(String nomFichier, String motChaine)
    throws ResourceException
  {
    BufferedReader input = null;
    try
    {
      try
      {
        // the text that must not appear is the part after the \u0007 separator
        motChaine = motChaine.substring(motChaine.indexOf("\u0007") + 1);
        if ("".equals(motChaine.trim()))
        {
          return true;
        }
      }
      catch (Exception ex)
      {
        return true;
      }
      
      StringBuffer contents = new StringBuffer();
      
      FileReader fileReader = new FileReader(nomFichier);
      input = new BufferedReader(fileReader);
      
      String line = null;
      while ((line = input.readLine()) != null)
      {
        if (line.indexOf(motChaine) > -1)
        {
          if (traceFile) {
            System.out.println("CONTENU de la LIGNE=<" + line + "> MOT à CHERCHER=<" + motChaine + ">");
          }
          return false;
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return true;
    }
    finally { fermer(input); }
    return true;
  }
  

  public File[] queueDestinationRepertoire(String repertoire)
  {
    if (traceFile) {
      System.out.println("REPERTOIRE=<" + repertoire + ">");
    }
    File[] files = null;
    try
    {
      File file = new File(repertoire);
      files = file.listFiles();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return files;
  }
  

  public File[] queueDestinationDate(File[] files, String filtreDeb, String filtreFin)
  {
    SimpleDateFormat fileDateF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    
    if (traceFile) {
      System.out.println("FILTRE-d=<" + filtreDeb + ">" + 
        " " + "FILTRE-f=<" + filtreFin + ">");
    }
    File[] filesRes = null;
    try {
      ArrayList fileListe = new ArrayList();
      

      int posDeb = 0; int posFin = 0;
      
      String filtreLongDeb = "";long longFiltreDeb = 0L;
      String filtreLongFin = "";long longFiltreFin = 0L;
      
      String fileCherche = "";
      
      // filters are dates written as yyyyMMddHHmmss
      filtreLongDeb = filtreDeb;
      filtreLongFin = filtreFin;
      if (!"".equals(filtreDeb)) {
        longFiltreDeb = new Long(filtreLongDeb).longValue();
      }
      if (!"".equals(filtreFin)) {
        longFiltreFin = new Long(filtreLongFin).longValue();
      }
      
      if (traceFile) {
        System.out.println("NB FILES=<" + files.length + ">");
      }
      
      for (int i = 0; i < files.length; i++)
      {
        if (traceFile)
        {
          System.out.println("===================================");
          System.out.println("FILE=<" + files[i].getName() + "> - " + 
            "DATE=<" + fileDateF.format(new java.util.Date(files[i].lastModified())) + "> - " + i);
        }
        String fileNom = files[i].getName();
        String fileDate = fileDateFormat.format(new java.util.Date(files[i].lastModified()));
        
        fileCherche = fileDate;
        
        String fileNomDate = fileNom + " " + fileDateF.format(new java.util.Date(files[i].lastModified()));
        
        long longCherche = new Long(fileCherche).longValue();
        
        if (("".equals(filtreDeb)) || ("".equals(filtreFin)))
        {
          if (!"".equals(filtreDeb))
          {
            boolean boolDeb = longCherche >= longFiltreDeb;
            if (boolDeb)
            {
              if (traceFile) {
                System.out.println("CHOISI=<" + fileNomDate + ">");
              }
              fileListe.add(files[i]);
            }
            
          }
          else if (!"".equals(filtreFin))
          {
            boolean boolFin = longCherche <= longFiltreFin;
            if (boolFin) {
              if (traceFile) {
                System.out.println("CHOISI=<" + fileNomDate + ">");
              }
              fileListe.add(files[i]);
            }
            
          }
          else {
            if (traceFile) {
              System.out.println("CHOISI=<" + fileNomDate + ">");
            }
            fileListe.add(files[i]);
          }
          
        }
        else {
          boolean boolDeb = longCherche >= longFiltreDeb;
          boolean boolFin = longCherche <= longFiltreFin;
          
          if ((boolDeb) && (boolFin)) {
            if (traceFile) {
              System.out.println("CHOISI=<" + fileNomDate + ">");
            }
            fileListe.add(files[i]);
          }
        }
      }
      filesRes = (File[])fileListe.toArray(new File[fileListe.size()]);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return filesRes;
  }
  

  public File[] queueDestinationNom(File[] files, String filtreDeb, String filtreFin)
  {
    SimpleDateFormat fileDateF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    
    if (traceFile) {
      System.out.println("FILTRE-d=<" + filtreDeb + ">" + 
        " " + "FILTRE-f=<" + filtreFin + ">");
    }
    File[] filesRes = null;
    try {
      ArrayList fileListe = new ArrayList();
      

      int posDeb = 0; int posFin = 0;
      
      // where the '*' wildcards sit: none, leading, trailing, or both
      boolean posD = (filtreDeb.indexOf("*") == -1) && (filtreDeb.indexOf("*", 1) == -1);
      boolean posDd = (filtreDeb.indexOf("*") == 0) && (filtreDeb.indexOf("*", 1) == -1);
      boolean posDf = filtreDeb.indexOf("*", 1) > 0;
      boolean posDdf = (filtreDeb.indexOf("*") == 0) && (filtreDeb.indexOf("*", 1) > 0);
      
      boolean posF = (filtreFin.indexOf("*") == -1) && (filtreFin.indexOf("*", 1) == -1);
      boolean posFd = (filtreFin.indexOf("*") == 0) && (filtreFin.indexOf("*", 1) == -1);
      boolean posFf = filtreFin.indexOf("*", 1) > 0;
      boolean posFdf = (filtreFin.indexOf("*") == 0) && (filtreFin.indexOf("*", 1) > 0);
      

      String filtreByteDebOrg = "";
      String filtreByteFinOrg = "";
      
      String fileCherche = "";
      
      if (posDdf) {
        filtreDeb = filtreDeb.substring(0, filtreDeb.length() - 1);
        filtreDeb = filtreDeb.substring(1);
        posDd = false;posDf = false;
      } else if (posDd) {
        filtreDeb = filtreDeb.substring(1);
      } else if (posDf) {
        filtreDeb = filtreDeb.substring(0, filtreDeb.length() - 1);
      }
      
      if (posFdf) {
        filtreFin = filtreFin.substring(0, filtreFin.length() - 1);
        filtreFin = filtreFin.substring(1);
        posFd = false;posFf = false;
      } else if (posFd) {
        filtreFin = filtreFin.substring(1);
      } else if (posFf) {
        filtreFin = filtreFin.substring(0, filtreFin.length() - 1);
      }
      

      filtreByteDebOrg = filtreDeb;
      filtreByteFinOrg = filtreFin;
      
      if (traceFile) {
        System.out.println("NB FILES=<" + files.length + ">");
      }
      
      for (int i = 0; i < files.length; i++)
      {
        if (traceFile)
        {
          System.out.println("===================================");
          System.out.println("FILE=<" + files[i].getName() + "> - " + 
            "DATE=<" + fileDateF.format(new java.util.Date(files[i].lastModified())) + "> - " + i);
        }
        String fileNom = files[i].getName();
        String fileDate = fileDateFormat.format(new java.util.Date(files[i].lastModified()));
        
        fileCherche = fileNom;
        if (traceFile) {
          System.out.println("fileCherche=<" + fileCherche + "> long=<" + fileCherche.length() + ">");
        }
        String filtreByteDeb = filtreByteDebOrg;
        String filtreByteFin = filtreByteFinOrg;
        if (traceFile) {
          System.out.println("filtreByteDeb=<" + filtreByteDeb + "> long=<" + filtreByteDeb.length() + ">");
          System.out.println("filtreByteFin=<" + filtreByteFin + "> long=<" + filtreByteFin.length() + ">");
        }
        String fileNomDate = fileNom + " " + fileDateF.format(new java.util.Date(files[i].lastModified()));
        
        if (("".equals(filtreDeb)) || ("".equals(filtreFin)))
        {
          if (!"".equals(filtreDeb))
          {
            boolean boolDeb = false;
            if (posDd) {
              boolDeb = fileCherche.endsWith(filtreByteDebOrg); }
            else { if (posDf) {
                boolDeb = fileCherche.indexOf(filtreByteDebOrg) == 0;
              } else { if (posDdf) {
                  boolDeb = fileCherche.indexOf(filtreByteDeb) > -1;
                } else
                  boolDeb = fileCherche.equals(filtreByteDeb);
              }
            }
            if (boolDeb)
            {
              if (traceFile) {
                System.out.println("CHOISI=<" + fileNomDate + ">");
              }
              fileListe.add(files[i]);
            }
            
          }
          else if (!"".equals(filtreFin))
          {
            boolean boolFin = false;
            if (posFd) {
              boolFin = fileCherche.endsWith(filtreByteFinOrg); }
            else { if (posFf) {
                boolFin = fileCherche.indexOf(filtreByteFinOrg) == 0;
              } else { if (posFdf) {
                  boolFin = fileCherche.indexOf(filtreByteFin) > -1;
                } else
                  boolFin = fileCherche.equals(filtreByteFin);
              }
            }
            if (boolFin) {
              if (traceFile) {
                System.out.println("CHOISI=<" + fileNomDate + ">");
              }
              fileListe.add(files[i]);
            }
            
          }
          else {
            if (traceFile) {
              System.out.println("CHOISI=<" + fileNomDate + ">");
            }
            fileListe.add(files[i]);
          }
          
        }
        else {
          boolean boolDeb = false;
          boolean boolFin = false;
          if (posDd) {
            posDeb = Math.max(0, fileCherche.length() - filtreByteDebOrg.length());
            if (traceFile) {
              System.out.println("fileCherche.substring=<" + fileCherche.substring(posDeb) + ">" + 
                " " + "filtreByteDebOrg=<" + filtreByteDebOrg + ">");
              System.out.println("compareTo=<" + 
                fileCherche.substring(posDeb).compareTo(filtreByteDebOrg) + ">");
            }
            boolDeb = fileCherche.substring(posDeb).compareTo(filtreByteDebOrg) >= 0;
          }
          else if (posDf) {
            posDeb = Math.min(filtreByteDebOrg.length(), fileCherche.length());
            if (traceFile) {
              System.out.println("fileCherche=<" + fileCherche + ">" + 
                " " + "filtreByteDebOrg=<" + filtreByteDebOrg + ">");
              System.out.println("compareTo=<" + 
                fileCherche.substring(0, posDeb).compareTo(filtreByteDebOrg) + ">");
            }
            boolDeb = fileCherche.substring(0, posDeb).compareTo(filtreByteDebOrg) >= 0;
          } else if (posDdf) {
            if (traceFile) {
              System.out.println("fileCherche=<" + fileCherche + ">" + 
                " " + "filtreByteDebOrg=<" + filtreByteDebOrg + ">");
              System.out.println("indexOf=<" + fileCherche.indexOf(filtreByteDeb) + ">");
            }
            boolDeb = fileCherche.indexOf(filtreByteDeb) > -1;
          } else {
            if (traceFile) {
              System.out.println("fileCherche.equals=<" + fileCherche.equals(filtreByteDeb) + ">");
            }
            boolDeb = fileCherche.equals(filtreByteDeb);
          }
          
          if (posFd) {
            posFin = Math.max(0, fileCherche.length() - filtreByteFinOrg.length());
            if (traceFile) {
              System.out.println("fileCherche.substring=<" + fileCherche.substring(posFin) + ">" + 
                " " + "filtreByteFinOrg=<" + filtreByteFinOrg + ">");
              System.out.println("compareTo=<" + 
                fileCherche.substring(posFin).compareTo(filtreByteFinOrg) + ">");
            }
            boolFin = fileCherche.substring(posFin).compareTo(filtreByteFinOrg) <= 0;
          }
          else if (posFf) {
            posFin = Math.min(filtreByteFinOrg.length(), fileCherche.length());
            if (traceFile) {
              System.out.println("fileCherche=<" + fileCherche + ">" + 
                " " + "filtreByteFinOrg=<" + filtreByteFinOrg + ">");
              System.out.println("compareTo=<" + 
                fileCherche.substring(0, posFin).compareTo(filtreByteFinOrg) + ">");
            }
            boolFin = fileCherche.substring(0, posFin).compareTo(filtreByteFinOrg) <= 0;
          } else if (posFdf) {
            if (traceFile) {
              System.out.println("fileCherche=<" + fileCherche + ">" + 
                " " + "filtreByteFinOrg=<" + filtreByteFinOrg + ">");
              System.out.println("indexOf=<" + fileCherche.indexOf(filtreByteFin) + ">");
            }
            boolFin = fileCherche.indexOf(filtreByteFin) > -1;
          } else {
            if (traceFile) {
              System.out.println("fileCherche.equals=<" + fileCherche.equals(filtreByteFin) + ">");
            }
            boolFin = fileCherche.equals(filtreByteFin);
          }
          
          if (((boolDeb) && (boolFin)) || ((posD) && (boolDeb)) || ((posF) && (boolFin)))
          {

            if (traceFile) {
              System.out.println("CHOISI=<" + fileNomDate + ">");
            }
            fileListe.add(files[i]);
          }
        }
      }
      filesRes = (File[])fileListe.toArray(new File[fileListe.size()]);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return filesRes;
  }
  
  public boolean boolSupEgal(String stringOrg, String filtreOrg, boolean deb, int filtreLng)
  {
    if (traceFile) {
      System.out.println("boolSupEgalDEB=<" + deb + ">");
    }
    String string = stringOrg;
    String filtre = filtreOrg;
    
    boolean boolRes = true;
    
    char[] charString = string.toCharArray();
    char[] charFiltre = filtre.toCharArray();
    
    if (deb)
    {
      for (int i = 0; i < charFiltre.length; i++) {
        if (traceFile) {
          System.out.println("charString=<" + charString[i] + ">" + 
            "charFiltre=<" + charFiltre[i] + ">");
        }
        if (charString[i] == charFiltre[i]) {
          boolRes = true;
        } else {
          boolRes = false;break;
        }
      }
    }
    else for (int i = charString.length - filtreLng; i < charString.length - 1; i++) {
        if (traceFile) {
          System.out.println("charString=<" + charString[i] + ">" + 
            "charFiltre=<" + charFiltre[i] + ">");
        }
        if (charString[i] >= charFiltre[i]) {
          boolRes = true;
        } else {
          boolRes = false;break;
        }
      }
    return boolRes;
  }
  
  public boolean boolInfEgal(String stringOrg, String filtreOrg, boolean deb, int filtreLng)
  {
    if (traceFile) {
      System.out.println("boolInfEgalDEB=<" + deb + ">");
    }
    String string = stringOrg;
    String filtre = filtreOrg;
    
    boolean boolRes = true;
    
    char[] charString = string.toCharArray();
    char[] charFiltre = filtre.toCharArray();
    
    if (deb)
    {
      for (int i = 0; i < charFiltre.length; i++) {
        if (traceFile) {
          System.out.println("charString=<" + charString[i] + ">" + 
            "charFiltre=<" + charFiltre[i] + ">");
        }
        if (charString[i] == charFiltre[i]) {
          boolRes = true;
        } else {
          boolRes = false;break;
        }
      }
    }
    else
    {
      boolRes = false;
      for (int i = charString.length - filtreLng; i < charString.length - 1; i++) {
        if (traceFile) {
          System.out.println("charString=<" + charString[i] + ">" + 
            "charFiltre=<" + charFiltre[i] + ">");
        }
        if (charString[i] <= charFiltre[i]) {
          boolRes = true;break;
        } else
          boolRes = false;
      }
    }
    return boolRes;
  }
  
  public void ejbCreate() throws CreateException {
    try {
      context = new InitialContext();
    } catch (NamingException e) {
      throw new CreateException(e.getMessage());
    }
  }
  
  public void ejbActivate() {}
  
  public void ejbPassivate() {}
  
  public void ejbRemove() {}
  
  public void setSessionContext(SessionContext sc)
  {
    sessionContext = sc;
  }
  
  private void fermer(BufferedReader input)
  {
    if (input == null) return;
    try {
      input.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private void log(String eventName, String messId, String msg)
  {
    try {
      UserLogRecord log = (UserLogRecord)context.lookup("java:comp/env/services/logRecord");
      
      log.initialize(eventName, messId);
      
      if (msg != null)
        log.addField("Error", msg);
      log.record();
    }
    catch (Exception localException) {}
  }
}
