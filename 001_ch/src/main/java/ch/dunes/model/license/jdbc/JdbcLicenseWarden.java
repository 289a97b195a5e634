/*
 * Reads, replaces and removes license rows in the VMO_LicenseItem table through one
 * DatasourceConnection supplied at construction. The three public lookups each append a WHERE
 * clause to one base SELECT and pass it to a shared helper that maps each row to a LicenseElement.
 * Inserting first deletes the rows for the element's target and commits, then inserts a new row
 * with a generated id and commits again. Deletion finds the row id by matching the license string,
 * then deletes by that id. Errors are logged and rolled back rather than thrown, so callers see
 * only null, false or nothing.
 */
package ch.dunes.model.license.jdbc;

import ch.dunes.model.license.LicenseElement;
import ch.dunes.util.UUID;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Vector;

import org.apache.log4j.Logger;

public class JdbcLicenseWarden {

   /** Base query, returns all fields for a LicenseItem */
   private static final String SQL_SELECT_BASE_QUERY =
      "SELECT licenseTarget, licenseOwner, licenseString, licenseDescription "
      + "FROM VMO_LicenseItem";

   /** Log4j logger */
   private Logger log = Logger.getLogger( getClass().getName() );

   /** The datasource connection */
   private DatasourceConnection dsConnection = null;

   /** Constructor */
   public JdbcLicenseWarden ( DatasourceConnection aDsConnection )
   {
      // Every method calls commit or rollback on this connection, so any other work pending on the
      // same connection is committed or undone with it.
      this.dsConnection = aDsConnection;
   }

   /**
    * Fetch all LicenseElements
    * @return a Collection of LicenseElement
    */
   public Collection<LicenseElement> getAllLicenseElements(){
      return getLicenseElementsForSelectQuery( SQL_SELECT_BASE_QUERY );
   }

   /**
    * Fetch all LicenseElements for a target
    * @param target the LicenseElements target
    * @return a Collection of LicenseElement
    */
   public Collection<LicenseElement> getLicenseElementsForTarget( String target ){
      String query = SQL_SELECT_BASE_QUERY;

      // A null target needs IS NULL because an equality test against NULL never matches in SQL.
      if( target == null )
      {
         query += " WHERE licenseTarget IS NULL";
      }
      else
      {
         // Single quotes are doubled before the value goes inside the literal, so a target of
         // O'Brien becomes 'O''Brien'.
         query += " WHERE licenseTarget = '" + escapeSqlLiteral( target ) + "'";
      }

      return getLicenseElementsForSelectQuery( query );
   }

   /**
    * Fetch all LicenseElements not having the specified target
    * @param target the LicenseElements target
    * @return a Collection of LicenseElement
    */
   public Collection<LicenseElement> getLicenseElementsNotForTarget( String target ){
      String query = SQL_SELECT_BASE_QUERY;

      if( target == null )
      {
         query += " WHERE licenseTarget IS NOT NULL";
      }
      else
      {
         // Under SQL null rules, rows whose licenseTarget is NULL also fail this != test, so they
         // are left out along with the named target.
         query += " WHERE licenseTarget != '" + escapeSqlLiteral( target ) + "'";
      }

      return getLicenseElementsForSelectQuery( query );
   }

   /**
    * Fetch all LicenseElements for an owner
    * @param owner the LicenseElements owner
    * @return a Collection of LicenseElement
    */
   public Collection<LicenseElement> getLicenseElementsForOwner( String owner ){
      String query = SQL_SELECT_BASE_QUERY;

      if( owner == null )
      {
         query += " WHERE licenseOwner IS NULL";
      }
      else
      {
         query += " WHERE licenseOwner = '" + escapeSqlLiteral( owner ) + "'";
      }

      return getLicenseElementsForSelectQuery( query );
   }

   /**
    * Insert a new LicenseElement
    * @param element the LicenseElement to insert
    * @return true if insert successful else false
    */
   public boolean insertLicenseElement( LicenseElement element ){
      // The two statements belong to two separate phases, a delete and then an insert, each with
      // its own commit or rollback.
      Statement deleteStatement = null;
      PreparedStatement statement = null;

      //Trying to delete a LicenseElement for this target
      Boolean deleteOk = false;

      //Result of InsertLicenseElement to return
      Boolean result = false;

      try
      {
         // Removes every existing row for the element's target first, so that after a successful
         // insert the target has only the new row.
         String deleteSQLQuery = "DELETE FROM VMO_LicenseItem "
            + "where licenseTarget= '" + escapeSqlLiteral( element.getPluginTarget() ) + "'";

         deleteStatement = this.dsConnection.getConnection().createStatement();
         deleteStatement.executeUpdate( deleteSQLQuery );

         // The delete is committed as its own transaction before the insert starts, so a later
         // rollback of the insert does not bring these rows back.
         this.dsConnection.getConnection().commit();
         deleteOk = true;
      }
      catch( Exception ex)
      {
         try
         {
            this.dsConnection.getConnection().rollback();
         }
         catch( Exception rollbackError ){
            // !Ignore!
         }
         log.warn( "Unable to delete license element", ex );
      }
      finally
      {
         if( deleteStatement != null ) try{ deleteStatement.close(); } catch( Exception ex2 ){}
      }

      // If the delete failed, no insert is tried and the method returns false.
      if( deleteOk )
      {
         try
         {
            String insertSQLQuery = "INSERT INTO VMO_LicenseItem( "
               + "id, licenseTarget, licenseOwner, licenseString, licenseDescription )"
               + "VALUES( ?, ?, ?, ?, ? )" ;

            statement = this.dsConnection.getConnection().prepareStatement( insertSQLQuery );

            // Each insert stores a fresh id from the UUID utility; deleteLicenseElement later
            // finds rows by license string and then removes them by this id.
            statement.setString( 1, UUID.getDunesUniqueId() );
            statement.setString( 2, element.getPluginTarget() );
            statement.setString( 3, element.getOwner() );
            statement.setString( 4, element.getLicenseString() );
            statement.setString( 5, element.getLicenseDescription() );
            // Any count other than one row is turned into an SQLException, so it goes through the
            // same rollback, log and false result as a driver error.
            if( statement.executeUpdate() != 1 ) throw new SQLException( "Insert failed" );

            dsConnection.getConnection().commit();
            result = true;

         }
         catch( Exception ex)
         {
            try
            {
               this.dsConnection.getConnection().rollback();
            }
            catch(Exception rollbackError )
            {
               // ! Ignore !
            }
            log.warn( "Unable to insert a license element", ex );
         }
         finally
         {
            if( statement != null ) try{ statement.close(); } catch( Exception ex2 ){}
         }
      }

      return result;
   }

   /**
    * Delete a LicenseElement
    * @param element the LicenseElement to delete
    */
   public void deleteLicenseElement( LicenseElement element ){
      PreparedStatement statement = null;

      try
      {
         String deleteSQLQuery = "DELETE FROM VMO_LicenseItem WHERE id = ?" ;

         statement = this.dsConnection.getConnection().prepareStatement( deleteSQLQuery );

         //Look up the element's id by its license string
         String idToDelete = findIdForElement( element );

         if( idToDelete != null )
         {
            statement.setString( 1, idToDelete );
            // Exactly one row must be removed; any other count is thrown and then rolled back in
            // the catch below.
            if( statement.executeUpdate() != 1 ) throw new SQLException( "Delete failed" );

            dsConnection.getConnection().commit();
         }
         else
         {
            // A missing element is only logged; the caller gets no signal either way.
            log.warn( "Couldn't delete license element, element not found" );
         }
      }
      catch( Exception ex)
      {
         try
         {
            this.dsConnection.getConnection().rollback();
         }
         catch(Exception rollbackError )
         {
            // ! Ignore !
         }
         log.warn( "Unable to delete a license element", ex );
      }
      finally
      {
         if( statement != null ) try{ statement.close(); } catch( Exception ex2 ){}
      }
   }

   /**
    * Runs any SELECT whose first four columns are target, owner, license string and description,
    * in that order. It returns an empty Vector when no rows match and null when the query fails,
    * so callers can tell the two apart.
    */
   private Collection<LicenseElement> getLicenseElementsForSelectQuery( String query )
   {
      Vector<LicenseElement> retElts = null;

      PreparedStatement statement = null;
      ResultSet rs = null;

      try
      {
         statement = this.dsConnection.getConnection().prepareStatement( query );
         boolean result = statement.execute();
         // execute returns true only when the statement yields a result set; otherwise retElts
         // stays null.
         if( result )
         {
            LicenseElement elt = null;

            //Found something
            retElts = new Vector<LicenseElement>();

            rs = statement.getResultSet();
            while( rs.next() )
            {
               //target, owner, licenseString, description
               elt = new LicenseElement();
               // Column indexes follow the order of SQL_SELECT_BASE_QUERY, so changing that
               // query's column list means changing these reads too.
               elt.setPluginTarget( rs.getString( 1 ) );
               elt.setOwner( rs.getString( 2 ) );
               elt.setLicenseString( rs.getString( 3 ) );
               elt.setLicenseDescription( rs.getString( 4 ) );

               retElts.add( elt );
            }
         }
      }
      catch( Exception ex )
      {
         try
         {
            this.dsConnection.getConnection().rollback();
         }
         catch(Exception rollbackError )
         {
            // ! Ignore !
         }

         // Clears any partly filled Vector so that a failure always returns null and never a
         // partial list.
         retElts = null;
         log.warn( "Unable to get license elements for query '" + query + "'", ex );
      }
      finally
      {
         if( rs != null ) try{ rs.close(); } catch( Exception ex2 ){}
         if( statement != null ) try{ statement.close(); } catch( Exception ex2 ){}
      }
      return retElts;
   }

   /**
    * Loads every id and license string and compares them in Java, returning the id of the first
    * row whose license string equals the element's. It returns null when nothing matches or on
    * error, and unlike the other methods it does not roll back.
    */
   private String findIdForElement( LicenseElement elt )
   {
      String id = null;

      PreparedStatement statement = null;
      ResultSet rs = null;
      try
      {
         statement = this.dsConnection.getConnection().prepareStatement(
            "SELECT id, licenseString FROM VMO_LicenseItem" );

         boolean result = statement.execute();
         if( result )
         {
            rs = statement.getResultSet();

            while( rs.next() )
            {
               String currLicElt = rs.getString( 2 );

               // The stored value is the receiver of equals, so a null license string on the
               // element matches no row.
               if( currLicElt.equals( elt.getLicenseString() ) )
               {
                  id = rs.getString( 1 );
                  break;
               }
            }
         }
      }
      catch( Exception ex )
      {
         log.warn( "Unable to find id for a license element", ex );
      }
      finally
      {
         if( rs != null ) try{ rs.close(); } catch( Exception ex2 ){}
         if( statement != null ) try{ statement.close(); } catch( Exception ex2 ){}
      }

      return id;
   }

   /** Doubles single quotes so the value can be used inside an SQL string literal */
   private static String escapeSqlLiteral( String value )
   {
      // Example: it's becomes it''s; a null value is passed through as null.
      return value == null ? null : value.replace( "'", "''" );
   }
}
