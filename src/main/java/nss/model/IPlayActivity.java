/*
 * Single-method interface through which a play screen receives ServerDisconnect.
 */
package nss.model;

public interface IPlayActivity 
{
	public void ServerDisconnect();
}
