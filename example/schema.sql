-- Stand-in for the user's Oracle tables: H2 in Oracle mode runs this script when MyBatis Generator connects.
create table fund_info (
	fund_id number(18) primary key,
	fund_code varchar2(20) not null,
	create_time date,
	update_time date,
	remark clob
);

create table fund_log (
	log_id number(18) primary key,
	fund_code varchar2(20),
	log_time date
);
