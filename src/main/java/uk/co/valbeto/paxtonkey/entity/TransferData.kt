/*
 * Holds four strings: uuid, first name, last name and admin email.
 */
package uk.co.valbeto.paxtonkey.entity

class TransferData(
    val uuid: String,
    val firstName: String,
    val lastName: String,
    val adminEmail: String
)
