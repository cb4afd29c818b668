/*
 * Builds and parses HGenericMsg and HGenericReply protobuf messages, applying AES with either the
 * server's key data from Authentication or a client's key data from the clients manager. Each
 * method fills a caller-supplied builder and returns an HGenericStatus. StatusSuccess means the
 * builder holds the finished message or the decrypted data; on any other status the builder may be
 * only partly filled.
 */
package com.melritia.Hermes.Server;

import com.google.protobuf.ByteString;
import com.melritia.Hermes.Service.HermesService;
import com.melritia.Hermes.proto.HermesProtocol;
import com.melritia.Hermes.tools.Crypto;

import java.io.InputStream;

public final class GenericMsgHelper
{
    public static HermesProtocol.HGenericStatus generateGenericMsg(
            HermesService service,
            String targetId,
            int keyword,
            byte []data,
            boolean encrypted,
            HermesProtocol.HGenericMsg.Builder builder)
    {
        if( encrypted )
        {
            byte encryptionKey[] = null;
            byte encryptionIv[] = null;
            // A null target means the message goes to the server, so the server key, IV and magic
            // are used; otherwise those of the target client.
            if( targetId == null  ) // server or client?
            {
                encryptionKey = service.getAuthentication().getServerEncryptionKey();
                encryptionIv = service.getAuthentication().getServerEncryptionIv();
                // The magic is set before the key check, so a StatusMissingEncryptionData result
                // can still leave it on the builder.
                builder.setMagic(  service.getAuthentication().getMagic() );
            }
            else
            {
                encryptionKey = service.getClientsMgr().getClientEncryptionKey(targetId);
                encryptionIv = service.getClientsMgr().getClientEncryptionIv(targetId);
                builder.setMagic(  service.getClientsMgr().getClientMagic(targetId) );
            }
            if( encryptionKey == null || encryptionIv == null || encryptionKey.length == 0 || encryptionIv.length == 0 )
            {
                return HermesProtocol.HGenericStatus.StatusMissingEncryptionData;
            }
            // With encryption requested but no payload, nothing is encrypted, yet the message is
            // still flagged as encrypted below.
            if( data != null )
            {
                data = Crypto.encryptAes(data, encryptionKey, encryptionIv);
                if( data == null )
                    return HermesProtocol.HGenericStatus.StatusEncryptionError;
            }
        }

        builder.setKeyword(keyword);
        builder.setEncrypted( encrypted  );

        //the sender is identified by the device registration id
        if( service.getRegistrationId() == null)
            return HermesProtocol.HGenericStatus.StatusNoRegistrationId;

        builder.setId( service.getRegistrationId() );
        builder.setClientType( HermesProtocol.HClientType.clientDevice.getNumber() );

        if( data != null )
            builder.setData(  ByteString.copyFrom( data )  );

        return HermesProtocol.HGenericStatus.StatusSuccess;
    }

    public static HermesProtocol.HGenericStatus readGenericMsg(
            HermesService service,
            String clientId,
            byte data[],
            HermesProtocol.HGenericMsg.Builder builder
    )
    {
        HermesProtocol.HGenericMsg msg;
        try
        {
            // Parse failures of any kind are reported as StatusInvalidServerMsg.
            msg = HermesProtocol.HGenericMsg.parseFrom(data);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return HermesProtocol.HGenericStatus.StatusInvalidServerMsg;
        }
        // Merged before any checks, so on a failure status the builder still carries the raw,
        // possibly encrypted payload.
        builder.mergeFrom( msg );
        // With no client id given, the sender id inside the message selects whose key data and
        // magic are used.
        if( clientId == null )
            clientId = msg.getId();

        // A magic different from the one stored for this client flags the client for update
        // instead of attempting decryption; messages without a payload skip this check.
        if( msg.getEncrypted() && service.getClientsMgr().getClientMagic( clientId) != msg.getMagic() && msg.hasData() && msg.getData().size() > 0 )
        {
            //server encryption or client encryption if magic changed we need to update encryption data
            service.getClientsMgr().setClientNeedUpdate( clientId );
            return HermesProtocol.HGenericStatus.StatucEncryptionDataOutdated;
        }

        if( msg.getEncrypted() && msg.hasData() && msg.getData().size() > 0 )
        {
            byte encryptionKey[];
            byte encryptionIv[];

            encryptionKey = service.getClientsMgr().getClientEncryptionKey( clientId );
            encryptionIv = service.getClientsMgr().getClientEncryptionIv( clientId );
            // Only a null key or IV is rejected here; empty arrays go on to decryptAes.
            if( encryptionKey == null || encryptionIv == null )
            {
                return HermesProtocol.HGenericStatus.StatusMissingEncryptionData;
            }

            // A null result is the decryption failure signal; on success the decrypted bytes
            // replace the encrypted payload merged in above.
            byte []resultData = Crypto.decryptAes(msg.getData().toByteArray(), encryptionKey, encryptionIv);
            if( resultData == null )
            {
                return HermesProtocol.HGenericStatus.StatusDecryptionError;
            }
            builder.setData( ByteString.copyFrom( resultData ) );
        }

        return HermesProtocol.HGenericStatus.StatusSuccess;

    }

    public static HermesProtocol.HGenericStatus readGenericReply(
            HermesService service,
            InputStream input,
            HermesProtocol.HGenericReply.Builder builder
    )
    {
        HermesProtocol.HGenericReply reply;
        try
        {
            reply = HermesProtocol.HGenericReply.parseFrom(input);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return HermesProtocol.HGenericStatus.StatusInvalidServerMsg;
        }
        builder.mergeFrom( reply );

        // Replies are decrypted with the server key data, and unlike readGenericMsg no magic
        // comparison or empty-payload check is made.
        if( reply.getEncrypted() && reply.hasData() )
        {
            byte encryptionKey[];
            byte encryptionIv[];

            encryptionKey = service.getAuthentication().getServerEncryptionKey();
            encryptionIv = service.getAuthentication().getServerEncryptionIv();
            if( encryptionKey == null || encryptionIv == null )
            {
                return HermesProtocol.HGenericStatus.StatusMissingEncryptionData;
            }

            byte []resultData = Crypto.decryptAes(reply.getData().toByteArray(), encryptionKey, encryptionIv);
            if( resultData == null )
            {
                return HermesProtocol.HGenericStatus.StatusDecryptionError;
            }
            builder.setData( ByteString.copyFrom( resultData ) );
        }

        return HermesProtocol.HGenericStatus.StatusSuccess;
    }

}
