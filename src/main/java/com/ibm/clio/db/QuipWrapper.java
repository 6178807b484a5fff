package com.ibm.clio.db;

import com.ibm.clio.ClioModel;
import com.ibm.clio.gui.ClioGUI;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.EngineException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

////////////////////////////////////////////////////////////////////
/**
 * 
 * Runs XQuery queries through the external QuiP processor.
 * 
 */
public class QuipWrapper
{
  final static transient boolean debug = false;

  /**
   * Executes the query using QuiP. Does so by writing the query to the filename. Then
   * calls QuiP using system invoke commands.
   */
  public static String executeQuery( ClioModel model, String query, String quipCall,
      String resultFilename, String queryFilename ) throws EngineException
    {
    // With no input file, a query containing the placeholder line makes the user assign a source.
    return executeQuery( model, query, null, quipCall, resultFilename, queryFilename );
  }

  /**
   * Executes the query using QuiP. Does so by writing the query to the filename. Then
   * calls QuiP using system invoke commands. Returns null, the error logged, when the query
   * cannot be written, QuiP cannot be started or its result cannot be read.
   */
  public static String executeQuery( ClioModel model, String query, File inputFile,
      String quipCall, String resultFilename, String queryFilename ) throws EngineException
    {
    StringBuffer dosCall = new StringBuffer();
    StringBuffer buffer = new StringBuffer();
    String escapedInputPath = null;

    /*
     * Query must be replaced with the name of the input file.
     */
    int index = query.indexOf( "LET $doc := document(\"input XML file goes here" );
      // When the placeholder is present and no file is given, the GUI is asked for a source. If
      // none is assigned, the method returns null without running QuiP.
      if( ( (index >= 0) && (inputFile == null) ) )
      {
        ( (ClioGUI) ( model.getFrame() )).assignSourceInstance();
        inputFile = model.getSchemaManager().getSourceData();
        if(inputFile == null)
        {
          JOptionPane.showMessageDialog( ( (ClioGUI) model.getFrame() ),
              "Assign an input XML file (Database->Assign Source)",
              "No input file", JOptionPane.INFORMATION_MESSAGE );
          return null;
        }
      }
      if(inputFile != null)
    {
      // For example, C:\data\in.xml gives the escaped directory C:, four back-slashes, data, four
      // back-slashes, followed by the unescaped name in.xml. A path without back-slashes yields
      // its absolute path.
      escapedInputPath = inputFile.getAbsolutePath();
      escapedInputPath = makeEscaped( escapedInputPath );
      escapedInputPath += inputFile.getName();
      if( inputFile.getAbsolutePath().indexOf( '\\' ) < 0 )
        escapedInputPath = inputFile.getAbsolutePath();
      StringBuffer queryRewrite = new StringBuffer();
      // The first document() line is replaced from its start through its newline. Text before and
      // after that line is kept.
      index = query.indexOf( "LET $doc := document(\"" );
      int nextLineIndex = query.indexOf( "\n", index + 1 );
      if( index > 0 )
        queryRewrite.append( query.substring( 0, index ) );
      queryRewrite.append( "LET $doc := document(\"" + escapedInputPath + "\")\n" );
      queryRewrite.append( query.substring( nextLineIndex + 1 ) );
      query = queryRewrite.toString();
    }

    // Write query to the file to be read by QuiP
    File queryFile = new File( queryFilename );
    try( FileWriter writer = new FileWriter( queryFile ) )
    {
      writer.write( query );
    }
    catch( IOException e )
    {
      Engine.LOG( EngineException.fatalError( e.toString(), "File I/O Error" ) );
      return null;
    }

    // An empty quipCall falls back to a fixed QuiP location.
    if( quipCall.length() > 0 )
    {
      dosCall.append( quipCall + " " );
    }
    else
    {
      dosCall.append( "c:\\quip\\" );
      dosCall.append( "quip.exe " );
    }
    // The command is "<quip> -o <result> <query>". It is split on whitespace, so none of these
    // parts can contain spaces.
    dosCall.append( "-o " );
    dosCall.append( resultFilename );
    dosCall.append( " " );
    dosCall.append( queryFilename );

    System.out.println( "The query command: " + dosCall.toString() );

    try
    {

      // QuiP's output is discarded, so that a full pipe cannot block it.
      Process quip = new ProcessBuilder( dosCall.toString().trim().split( "\\s+" ) )
          .redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();

      // The call blocks until QuiP exits. The result file is read whatever its exit status.
      quip.waitFor();
    }
    catch( IOException e )
    {
      Engine.LOG( EngineException.fatalError( e.toString(), "QuiP processing error" ) );
      return null;
    }
    catch( InterruptedException e )
    {
      System.out.println( "Executing query: " + e );
      Thread.currentThread().interrupt();
      return null;
    }

    System.out.println( "The result of the XQuery execution is in " + resultFilename );
    Engine.LOG( "XQuery execution result in '" + resultFilename + "'." );

    File resultFile = new File( resultFilename );
    try( BufferedReader reader = new BufferedReader( new FileReader( resultFile ) ) )
    {
      String line;

      while( ( line = reader.readLine() ) != null )
      {
        buffer.append( line );
        // Every line, including the last, ends with a newline.
        buffer.append( "\n" );
      }
    }
    catch( IOException e )
    {
      System.out.println( "Reading result file: " + e );
      Engine.LOG( EngineException.fatalError( e.toString(), "QuiP processing error" ) );
      return null;
    }
    return buffer.toString();
  }

  /**
   * To use a path in an XQuery run by QuiP, every back-slash has to be written as four
   * back-slashes, otherwise QuiP treats them as escapes. Returns the path up to and
   * including its last back-slash in this converted form; the part after the last
   * back-slash is dropped. Returns "" if there is no back-slash.
   */
  private static String makeEscaped( String inputPath )
    {
    String outputPath = "";
    /*
     * Find next back-slash starting from the beginning of the string.
     */
    int startOccurrence = inputPath.indexOf( "\\" );
    int stopOccurrence = 0;
    /*
     * Continue to find the back slash until we run out of them.
     */
    while( startOccurrence > -1 )
    {
      outputPath += inputPath.substring( stopOccurrence, startOccurrence );
      outputPath += "\\\\\\\\";
      stopOccurrence = startOccurrence + 1;
      startOccurrence = inputPath.indexOf( "\\", stopOccurrence );
    }
    return outputPath;
  }

}
