-- Stand-in for the OUAF table sc_user: only the two columns that OuafDBMSAuthenticator reads.
create table sc_user (ext_user_id varchar(100) not null, user_enable_flg varchar(4) not null);
